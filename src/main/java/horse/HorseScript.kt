package horse

import animal.behavior.AnimalWalkScript
import app.command.MoveTask
import math.Vector2
import util.DirectionUtils
import kotlin.random.Random

/**
 * One visit of the horse: it walks in along its path from one side, does what [kind] says
 * (grazes, drinks at the pond, only passes, or pulls the cart along the road) and walks off on
 * the other side, where it is hidden again.
 */
open class HorseScript(val kind: Int, private val enter: Boolean) : AnimalWalkScript("horse_$kind") {
    /** Depth of the horse's path. */
    protected open val pathZ = ROAD_Z

    override fun onStart() {
        // The heading is random, and the horse enters from the opposite edge.
        val dir = if (Random.nextBoolean()) DirectionUtils.LEFT else DirectionUtils.RIGHT
        startWalkAnimation()
        if (kind == CART) skeletonActor.setBaseAnimation("cart")
        // A hidden horse is always moved off screen first, even when enter is false.
        if (enter || !actor.isVisible) {
            actorDirection = dir
            actor.worldZ = pathZ
            actor.worldX = skeletonActor.getOffViewportWorldX(DirectionUtils.opposite(dir), pathZ)
        }
        // It is shown only when the queue reaches this step, after any placement above.
        enqueueCallback { actor.isVisible = true }
        val range = skeletonActor.getViewportWorldXRange(pathZ)
        when (kind) {
            GRAZE -> {
                // It grazes in the middle 40% of the visible range. For example, a range of
                // 0..1000 gives x 300..700.
                walkTo(range.min + range.getSize() * (0.3f + 0.4f * Random.nextFloat()), pathZ)
                addPlayAnimation("graze/start")
                // Two to four grazing clips.
                repeat(Random.nextInt(2, 5)) { addPlayAnimation("graze/default") }
                addPlayAnimation("graze/end")
            }
            DRINK -> {
                val pond = navigation.getNode(POND_NODE).getPosition()
                // The node's y is a depth and is used as z. Afterwards the horse returns to its
                // path at the pond's x.
                walkTo(pond.x, pond.y)
                addPlayAnimation("drink/default")
                walkTo(pond.x, pathZ)
            }
        }
        // Off screen on the side it is heading to.
        enqueueCallback {
            // This runs only when reached, so the horse leaves toward the side it faces after its
            // last walk. Hiding is queued inside, after that walk.
            walkTo(skeletonActor.getOffViewportWorldX(actor.direction, pathZ), pathZ)
            enqueueCallback { actor.isVisible = false }
        }
    }

    override fun onResetHook() = onFinish()

    protected fun walkTo(x: Float, z: Float) {
        enqueueCommand(MoveTask(0).apply { setTarget(Vector2(x, z)) })
    }

    companion object {
        const val GRAZE = 0
        const val DRINK = 1
        const val CART = 2
        const val PASS = 3
        const val FAR_WALK = 6
        /**
         * The same depth as the road level in StageHelper and TractorScript.ROAD_Z.
         */
        const val ROAD_Z = 740f
        const val POND_NODE = 18
    }
}
