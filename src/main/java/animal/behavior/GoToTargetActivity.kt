package animal.behavior

import app.scene.ActivityResult
import app.scene.ActorSprite
import app.scene.ScriptTargetBase
import app.scene.WalkTarget
import app.spine.actor.SpineLandscapeActor
import app.command.AnimationEvent
import app.command.MoveTask
import app.command.DelayCommand
import common.DefaultConfig
import util.DirectionUtils
import util.CollectionsUtil
import math.Vector2
import logging.Log
import rs.core.task.AsyncTask
import level.LevelInfo

/**
 * Walks the actor to a WalkTarget, runs the target's task if it has one, then leaves through a
 * matching slot direction, possibly changing level.
 */
class GoToTargetActivity(private val target: WalkTarget) : AnimalWalkScript("goTarget") {
    private var showMarker = DefaultConfig.debug

    var motionName = "walk"
    var placeAtTarget: Boolean = false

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
        var matchingSlots: MutableList<WalkTarget.Slot> = ArrayList()
        for (e in slots) {
            if (e.matches(actorDirection)) {
                matchingSlots.add(e)
            }
        }
        val exitSlot = CollectionsUtil.pick(matchingSlots.toTypedArray<WalkTarget.Slot>())
        val direction = exitSlot?.port
        // Leaving upward (UP) from BACKYARD is treated as impossible; slot details are
        // logged before throwing so the bad target can be traced.
        if (direction == DirectionUtils.UP && animal.levelId == LevelInfo.LevelId.BACKYARD) {
            Log.putValue("animal.name", animal.name)
            Log.putValue("target.level", target.level.id)
            Log.putValue("target", target.toString())
            Log.putValue("direction", DirectionUtils.suffix(actorDirection))
            var outDirections = ""
            for (slot in target.slots) {
                outDirections = outDirections + ", " + slot
            }
            Log.putValue("outDirections", outDirections)
            throw IllegalStateException("up from backyard")
        }
        // Without a task (the target's condition fails), the exit step runs at once; with no
        // matching slot nothing is queued and the script does not finish here.
        if (!target.isConditionMet()) {
            if (direction != null) {
                stepToDirection(direction)
                onFinish()
            }
            return
        }
        // An UNDEF level means the target is level-agnostic, so the check is skipped; otherwise
        // the target must be on the animal's current level.
        if (target.level != LevelInfo.LevelId.UNDEF) {
            val a = skeletonActor as? Animal
            if (a != null && target.level != a.levelId) {
                throw IllegalStateException("target.levelId=${target.level} mismatch to s.level.id=${a.levelId}, target=${target::class}")
            }
        }
        val task = target.createTask(animal)
        // The exit direction is captured now and applied only after the task ends, so the animal
        // leaves through the slot chosen before the task ran.
        task.setOnFinishCallback { onTargetReached(direction, it) }
        add(task)
    }

    private fun onTargetReached(direction: Int?, task: AsyncTask) {
        if (direction != null) {
            stepToDirection(direction)
        }
        onFinish()
    }

    override fun onCleanup() {
        sprite.parent?.removeChild(sprite)
    }

    override fun onStart() {
        // The guard throws unless the actor is spawned (on stage and loaded).
        if (!skeletonActor.isSpawned) {
            throw IllegalArgumentException("Actor ${skeletonActor.getName()} is not spawned, isDisposed=${skeletonActor.isDisposed()}, this.isRunning=${isRunning}, isCancelled=${isCancelled}")
        }

        run {
            if (target.level != LevelInfo.LevelId.UNDEF) {
                val a = skeletonActor as? Animal
                if (a != null && target.level != a.levelId) {
                    throw IllegalStateException("target.levelId=${target.level} mismatch to animal.level.id=${a.levelId}, target.node=${target.nodeId}, animal.name=${a.getName()}")
                }
            }
        }

        // Unlike the safe casts above, this cast throws if the actor is not an Animal.
        val s = skeletonActor as Animal
        // Bit 0 of the flags or placeAtTarget places the actor at the target without walking
        if (hasFlag(1) || this.placeAtTarget) {
            target.applyTo(skeletonActor)
            chooseNextStep()
            return
        }

        // An unspecified target has no position, only a facing: the actor stands and turns to
        // the target's direction first, and chooseNextStep runs when it already faces that way.
        if (!target.isSpecified()) {
            if (actor.direction != target.direction) {
                enqueueCommand(s.poseActivity(AnimalState.STAND))
                enqueueCommand(TurnActivity(target.direction))
                return
            }
            chooseNextStep()
            return
        }

        motion.inertiaMode = SpineLandscapeActor.InertiaMode.NO_INERTIA
        val pos = target.resolvePosition(this)
        val targetX = pos.first
        val targetDirection = pos.second
        val z = target.resolveZ(this)

        enqueueCommand(s.poseActivity(AnimalState.STAND))
        enqueueCommand(AnimationEvent(motionName))
        // The tween takes targetDirection and z as its vector while targetX is set separately as an
        // integer, dropping any fraction.
        val tween = MoveTask(Vector2(targetDirection.toFloat(), z))
        tween.setEnabled(target.enabled)
        tween.setFlip(target.flipped)
        tween.setSnap(target.pinned)
        tween.setTargetX(targetX.toInt())
        enqueueCommand(tween)
        enqueueCommand(DelayCommand(0))
        // The marker sprite is shown only when showMarker is set, which defaults to the debug
        // flag; it sits one unit deeper in z than the target.
        if (showMarker) {
            actor.requireParent().addChild(sprite)
            sprite.setWorldPositionXZ(Vector2(targetDirection.toFloat(), z + 1.0f))
        }
    }

    private fun stepToDirection(direction: Int) {
        val s = skeletonActor as? Animal
        // Level-changing directions hand off to TransitionActivity; all others only turn the
        // actor, and only when it does not already face that way.
        if (s != null && DirectionUtils.isLevelChange(direction)) {
            if (direction == DirectionUtils.UP && s.levelId == LevelInfo.LevelId.BACKYARD) {
                Log.putValue("animal.name", s.name)
                Log.putValue("target", target.toString())
                throw IllegalStateException("up from backyard")
            }
            add(TransitionActivity(direction))
            return
        }
        if (direction != actorDirection) {
            enqueueCommand(TurnActivity(direction))
        }
    }

}
