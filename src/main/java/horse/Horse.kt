package horse

import animal.behavior.Animal
import animal.behavior.AnimalWalkScript
import app.horse.FarWalkScript
import app.landscape.LandscapeView
import rs.lib.mp.gl.actor.ActorScript
import kotlin.random.Random

/**
 * The neighbour's horse: off screen most of the time; after a pause it comes by on its own,
 * to graze, to drink at the pond, to walk past or far away across the field, or pulling the cart.
 */
class Horse(view: LandscapeView) : Animal(view) {
    init {
        name = "horse"
        setAssetName("horse")
        setAtlasName("horse")
        setTextureNames(arrayOf("horse.skel"))
        setInitialAnimation("walk/default")
        scale = 0.12f
        walkSpeed = 70f
        // The horse starts hidden, and its scripts show it when it walks in.
        isVisible = false
        // 15 to 45 s pass between visits.
        setIdleRange(15000L..45000L)
    }

    /** The horse is busy while it is on screen or taken for an activity. */
    fun isBusy() = isVisible || hasActivity()

    /** Script [kind] (HorseScript.GRAZE, DRINK, PASS or FAR_WALK); [enter] brings it in from off screen. */
    fun createScript(kind: Int, enter: Boolean): HorseScript =
        if (kind == HorseScript.FAR_WALK) FarWalkScript(kind) else HorseScript(kind, enter)

    /**
     * Random visits draw from KINDS, which leaves out CART, so the cart only comes through
     * createCartScript.
     */
    fun createScript(enter: Boolean) = createScript(KINDS.random(), enter)

    fun createCartScript(enter: Boolean) = HorseScript(HorseScript.CART, enter)

    /**
     * Walks started by its own life always enter from off screen.
     */
    override fun createWalkScript(): AnimalWalkScript = createScript(true)

    companion object {
        private val KINDS = listOf(HorseScript.GRAZE, HorseScript.DRINK, HorseScript.PASS, HorseScript.FAR_WALK)
    }
}
