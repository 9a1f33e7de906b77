/*
 * Moves an animal to the level linked through UP or DOWN. onStart finds this level's gate that has
 * a slot on that port. It queues a MotionTransition from the gate's x at this level's z to the
 * same x at the other level's z. A callback then sets the animal's levelId to the other level. UP
 * from BACKYARD logs the animal and throws, as does any other direction.
 */
package animal.behavior

import app.scene.ActivityResult
import app.scene.ScriptSpineActor
import steps.MotionTransition
import logging.Log
import rs.core.task.AsyncTask
import level.LevelInfo
import math.Vector2
import util.DirectionUtils

class TransitionActivity(private val direction: Int) : ScriptSpineActor("transition") {
    override fun checkActivity(activityId: String): ActivityResult {
        // Every activity check is answered with REJECT.
        return ActivityResult.REJECT
    }

    fun getAnimal(): Animal {
        return skeletonActor as Animal
    }

    override fun onStart() {
        if (direction == DirectionUtils.UP) {
            if (getAnimal().levelId == LevelInfo.LevelId.BACKYARD) {
                Log.putValue("animal", getAnimal().toString())
                Log.putValue("animal.name", getAnimal().name)
                throw IllegalStateException("up from backyard")
            }
            val upperLevel = getAnimal().levelInfo().levelBehind(DirectionUtils.UP)
            // checkNotNull throws IllegalStateException when this level has no gate with a slot on
            // the UP port.
            val exit = checkNotNull(getAnimal().levelInfo().exit(DirectionUtils.UP))
            val tween = MotionTransition(exit.start(), "motion", landscapeContext.getContainer(), exit.end())
            enqueueCommand(tween)
            enqueueCallback { updateLevelFromTarget(upperLevel, it) }
        } else if (direction == DirectionUtils.DOWN) {
            val target = getAnimal().levelInfo().levelBehind(DirectionUtils.DOWN)
            val marker = checkNotNull(getAnimal().levelInfo().exit(DirectionUtils.DOWN))
            val tween = MotionTransition(marker.start(), "motion", landscapeContext.getContainer(), marker.end())
            enqueueCommand(tween)
            enqueueCallback { applyTargetLevel(target, it) }
        } else {
            throw IllegalStateException("Unexpected direction=$direction")
        }
        onFinish()
    }

    /** An exit between two levels: from the gate on this level to the same x on the other. */
    class Exit(private val from: Vector2, private val to: Vector2) {
        fun start(): Vector2 = from
        fun end(): Vector2 = to
    }

    /**
     * Finds the level that this level's id names for the port, through the stage helper.
     */
    private fun LevelInfo.levelBehind(port: Int): LevelInfo = landscapeContext.stageHelper.findLevel(levelId.getLevel(port))

    private fun LevelInfo.exit(port: Int): Exit? {
        // The first gate with any slot on the port is used, and the exit keeps its x and changes
        // only z. For example, gate x 300 at z 10, with the other level at z 40, gives (300, 10)
        // to (300, 40).
        val gate = gates.firstOrNull { g -> g.slots.any { it.port == port } } ?: return null
        return Exit(Vector2(gate.x, z), Vector2(gate.x, levelBehind(port).z))
    }

    private fun updateLevelFromTarget(level: LevelInfo, task: AsyncTask) {
        getAnimal().levelId = level.levelId
    }

    /**
     * Both callbacks do the same thing: they set the animal's levelId, and the task argument is
     * not read.
     */
    private fun applyTargetLevel(level: LevelInfo, task: AsyncTask) {
        getAnimal().levelId = level.levelId
    }
}
