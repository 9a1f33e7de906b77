package animal.behavior

import levels.LevelInfo
import app.scene.ActivityResult
import app.scene.ActorSprite
import app.scene.ScriptTargetBase
import app.scene.WalkTarget
import app.spine.actor.SpineLandscapeActor
import steps.AnimationEvent
import steps.MoveTween
import steps.PauseActivity
import common.DefaultConfig
import common.DirectionUtils
import util.CollectionsUtil
import geom.Vector2
import logging.Log
import tasks.AsyncTask

/**
 * Walks the actor to a WalkTarget, runs the target's task if it has one, then leaves through a
 * matching slot direction, possibly changing level.
 */
class GoToTargetActivity(private val target: WalkTarget) : AnimalWalkScript("goTarget") {
    private var attachToParent = DefaultConfig.isDebug

    var motionName = "walk"
    var stopped2: Boolean = false

    private val sprite: ActorSprite by lazy {
        ActorSprite(villageLandscape)
    }

    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onResetHook() {
        chooseNextStep()
    }

    private fun chooseNextStep() {
        val target = target
        if (target !is ScriptTargetBase) {
            this.onFinish()
            return
        }
        val slots = target.slots
        var outdir: MutableList<WalkTarget.Slot> = ArrayList()
        for (e in slots) {
            if (e.matches(direction2)) {
                outdir.add(e)
            }
        }
        val arr = outdir.toTypedArray<WalkTarget.Slot>()
        val outdir2 = CollectionsUtil.pick(arr)
        val direction = outdir2?.direction
        // Leaving upward (direction 3) from BACKYARD is treated as impossible; slot details are
        // logged before throwing so the bad target can be traced.
        if (direction != null && direction == 3 && animal.levelInfo().levelId().index() == LevelInfo.LevelId.BACKYARD.index()) {
            Log.putValue("animal.name", animal.name)
            Log.putValue("target.level", target.getLevel().label())
            Log.putValue("target", target.toString())
            Log.putValue("direction", DirectionUtils.directionName(direction2))
            var outDirections = ""
            for (it in target.slots) {
                outDirections = outDirections + ", " + it
            }
            Log.putValue("outDirections", outDirections)
            throw IllegalStateException("up from backyard")
        }
        // Without a task, the exit step runs at once; with no matching slot nothing is queued and
        // the script does not finish here.
        if (!target.hasTask()) {
            if (direction != null) {
                stepToDirection(direction)
                onFinish()
            }
            return
        }
        // An UNDEF level means the target is level-agnostic, so the check is skipped; otherwise
        // the target must be on the animal's current level.
        if (target.getLevel() != LevelInfo.LevelId.UNDEF) {
            val a = skeletonActor as? Animal
            if (a != null && target.getLevel() != a.levelInfo().levelId()) {
                throw IllegalStateException("target.levelId=${target.getLevel()} mismatch to s.level.id=${a.levelInfo().levelId()}, target=${target::class}")
            }
        }
        val task = target.createTask(animal)
        // The exit direction is captured now and applied only after the task ends, so the animal
        // leaves through the slot chosen before the task ran.
        task.setOnFinishCallback { onTargetReached(direction, it) }
        runSubScript(task)
    }

    private fun onTargetReached(direction: Int?, it: AsyncTask) {
        if (direction != null) {
            stepToDirection(direction)
        }
        onFinish()
    }

    override fun detachSprite() {
        sprite.parent?.removeChild(sprite)
    }

    override fun execute() {
        // The guard throws when isHidden() is false, so execution proceeds only while the actor
        // reports hidden.
        if (!skeletonActor.isHidden()) {
            throw IllegalArgumentException("Actor ${skeletonActor.getName()} is not spawned, isDisposed=${skeletonActor.isDisposed()}, this.isRunning=${isRunning}, isCancelled=${isCancelled}")
        }

        run {
            if (target.getLevel() != LevelInfo.LevelId.UNDEF) {
                val a = skeletonActor as? Animal
                if (a != null && target.getLevel() != a.levelInfo().levelId()) {
                    throw IllegalStateException("target.levelId=${target.getLevel()} mismatch to animal.level.id=${a.levelInfo().levelId()}, target.node=${target.getNodeId()}, animal.name=${a.getName()}")
                }
            }
        }

        // Unlike the safe casts above, this cast throws if the actor is not an Animal.
        val s = skeletonActor as Animal
        // Bit 0 of the flags or stopped2 places the actor at the target without walking
        if ((flags and 1u) != 0u || this.stopped2) {
            target.applyTo(skeletonActor)
            chooseNextStep()
            return
        }

        // An unspecified target has no position, only a facing: the actor stands and turns to
        // direction3 first, and chooseNextStep runs when it already faces that way.
        if (!target.isSpecified) {
            if (actor.direction != target.direction3) {
                enqueue(s.stateActivity(AnimalState.STAND))
                enqueue(AnimalWalkScript.TurnActivity(target.direction3))
                return
            }
            chooseNextStep()
            return
        }

        motion.setInertiaMode(SpineLandscapeActor.InertiaMode.NO_INERTIA)
        val pos = target.resolvePosition(this)
        val targetX = pos.first
        val targetZ = pos.second
        val z = target.resolveZ(this)

        enqueue(s.stateActivity(AnimalState.STAND))
        enqueue(AnimationEvent(motionName))
        // The tween takes targetZ and z as its vector while targetX is set separately as an
        // integer, dropping any fraction.
        val tween = MoveTween(Vector2(targetZ, z))
        tween.setEnabled(target.isEnabled)
        tween.setFlipped(target.isFlipped)
        tween.setPinned(target.isPinned)
        tween.setTargetX(targetX.toInt())
        enqueue(tween)
        enqueue(PauseActivity(0))
        // The marker sprite is shown only when attachToParent is set, which defaults to the debug
        // flag; it sits one unit deeper in z than the target.
        if (attachToParent) {
            actor.requireParent().addChild(sprite)
            sprite.setWorldPositionXZ(Vector2(targetZ, z + 1.0f))
        }
    }

    private fun stepToDirection(direction: Int) {
        val s = skeletonActor as? Animal
        // Level-changing directions hand off to TransitionActivity; all others only turn the
        // actor, and only when it does not already face that way.
        if (s != null && DirectionUtils.isLevelChange(direction)) {
            if (direction == 3 && (s.levelInfo().levelId().index() == LevelInfo.LevelId.BACKYARD.index())) {
                Log.putValue("animal.name", s.getName())
                Log.putValue("target", target.toString())
                throw IllegalStateException("up from backyard")
            }
            runSubScript(TransitionActivity(direction))
            return
        }
        if (direction != direction2) {
            enqueue(AnimalWalkScript.TurnActivity(direction))
        }
    }

}
