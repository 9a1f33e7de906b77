package cow

import animal.behavior.AnimalWalkScript
import app.command.MoveTask
import app.navigation.Navigation
import math.Vector2
import kotlin.random.Random

/**
 * A few minutes of the cow's day in the pasture: back to the pasture if it is elsewhere, then a
 * few rounds of grazing, a step or two to fresh grass, a moo or a rest.
 */
class CowScript : AnimalWalkScript("cow") {
    override fun onStart() {
        startWalkAnimation()
        val home = pasture(navigation)
        // Squared distances are compared, so no square root is taken. Beyond 120 units from home
        // it walks back first.
        if (Vector2(actor.worldX, actor.worldZ).sub(home).let { it.x * it.x + it.y * it.y } > RANGE * RANGE) {
            walkTo(home)
        }
        // 2 to 4 rounds. Each is a step, a moo, a rest or grazing, with a chance of one in four
        // each.
        repeat(Random.nextInt(2, 5)) {
            when (Random.nextInt(4)) {
                // Steps stay within x -120..119 and z -20..19 of home.
                0 -> walkTo(home.add(Vector2(Random.nextInt(-RANGE.toInt(), RANGE.toInt()).toFloat(), Random.nextInt(-20, 20).toFloat())))
                1 -> addPlayAnimation("pasture/moo")
                2 -> addPlayAnimation("pasture/idle")
                else -> addPlayAnimation(GRAZE)
            }
        }
    }

    private fun walkTo(p: Vector2) {
        enqueueCommand(MoveTask(PASTURE_NODE).apply { setTarget(p) })
    }

    /**
     * The script ends as soon as its queue runs dry.
     */
    override fun onResetHook() = onFinish()

    companion object {
        const val PASTURE_NODE = 42
        const val GRAZE = "pasture/default_head_pinching_grass"
        private const val RANGE = 120f

        /** The cow's place: 150 units to the right of the pasture node. */
        fun pasture(nav: Navigation) = nav.getNode(PASTURE_NODE).getPosition().add(Vector2(150f, 0f))
    }
}
