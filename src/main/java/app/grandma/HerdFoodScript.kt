package app.grandma

import app.command.AnimationStart
import grandma.GrandmaScript
import math.Vector2
import util.DirectionUtils

/**
 * Grandma feeds the chickens at the garden bed: she scatters food (twice for variant 1) and the
 * flock comes to eat. With flag 1 she is already standing there.
 */
class HerdFoodScript(private val variant: Int) : GrandmaScript("herd_food") {
    override fun onStart() {
        super.onStart()
        if (hasFlag(1)) {
            actor.isVisible = true
            // She is placed 60 units from the node at once, the same offset she walks to
            // otherwise.
            setPositionToNode(FEED_NODE, 60f)
        } else {
            comeOut()
            enqueueCommand(AnimationStart(FEED_NODE, Vector2(60f, 0f), true))
        }
        // A callback, so she turns left only after she has arrived.
        enqueueCallback { actorDirection = DirectionUtils.LEFT }
        addPlayAnimation("herd_food/start")
        // Variant 0 throws once and variant 1 twice; each throw feeds the flock 25.
        repeat(variant + 1) {
            addPlayAnimation("herd_food/throw")
            enqueueCallback { landscapeContext.chickenFlock.feed(FOOD) }
        }
        addPlayAnimation("herd_food/end")
    }

    companion object {
        /** The garden bed by the chicken yard. */
        const val FEED_NODE = 20
        const val FOOD = 25
    }
}
