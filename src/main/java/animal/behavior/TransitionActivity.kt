package animal.behavior

import levels.LevelInfo
import app.scene.ActivityResult
import app.scene.ScriptSpineActor
import steps.MotionTransition
import logging.Log
import tasks.AsyncTask

/**
 * Moves the animal between levels; only directions 3 (upper) and 4 (lower) are accepted.
 */
class TransitionActivity(private val direction: Int) : ScriptSpineActor("transition") {
    override fun checkActivity(activityId: String): ActivityResult {
        // Rejects every other activity, so the transition cannot be interrupted.
        return ActivityResult.REJECT
    }

    fun getAnimal(): Animal {
        return skeletonActor as Animal
    }

    override fun execute() {
        if (direction == 3) {
            if (getAnimal().levelInfo().levelId().index() == LevelInfo.LevelId.BACKYARD.index()) {
                Log.putValue("animal", getAnimal().toString())
                Log.putValue("animal.name", getAnimal().name)
                throw IllegalStateException("up from backyard")
            }
            val nodeTarget = getAnimal().levelInfo().upperLevel()
            // Throws if the level has no upper exit marker, rather than tweening to nowhere.
            val targetMarker = checkNotNull(getAnimal().levelInfo().upperExit())
            val tween = MotionTransition(targetMarker.start(), "motion", nodeTarget.container(), targetMarker.end())
            enqueue(tween)
            // The level is changed in a callback queued after the tween, so the animal switches
            // level only once the motion has run.
            enqueueCallback { updateLevelFromTarget(nodeTarget, it) }
        } else if (direction == 4) {
            val target = getAnimal().levelInfo().lowerLevel()
            val marker = checkNotNull(getAnimal().levelInfo().lowerExit())
            val tween = MotionTransition(marker.start(), "motion", target.container(), marker.end())
            enqueue(tween)
            enqueueCallback { applyTargetLevel(target, it) }
        } else {
            throw IllegalStateException("Unexpected direction=$direction")
        }
        // onFinish is called right after queuing; the queued tween and callback still carry the
        // move.
        onFinish()
    }

    private fun updateLevelFromTarget(it: LevelInfo, it2: AsyncTask) {
        getAnimal().changeLevel(it.levelId())
    }

    private fun applyTargetLevel(level: LevelInfo, it: AsyncTask) {
        getAnimal().changeLevel(level.levelId())
    }
}
