package humans

import app.scene.Human

/** Width each human takes on the bench; the dog lies beside it. */
object HumanSizes {
    /**
     * Only grandpa and grandma have a width; any other human gets null from the map.
     */
    private val widths = mapOf(Human.GRANDPA to 95f, Human.GRANDMA to 85f)

    fun widthMap(): Map<Human, Float> = widths
}
