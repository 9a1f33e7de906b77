package app.dog

import app.command.AnimationEvent
import app.command.MoveTask
import app.scene.ScriptSpineActor
import app.scene.WalkTarget

/**
 * Walks a villager (grandpa, grandma) to a walk target and turns to the target's direction; a target
 * with no place keeps the actor where it stands. Pinned targets are reached exactly.
 */
class WalkToTargetScript(private val target: WalkTarget) : ScriptSpineActor("walk_to_target") {
    override fun onStart() {
        if (target.isSpecified()) {
            val (point, direction) = target.resolvePositionAndDirection(this)
            enqueueCommand(AnimationEvent("walk"))
            // A pinned target snaps the actor onto the exact point.
            enqueueCommand(MoveTask(point).also { it.setSnap(target.pinned) })
            enqueueCallback { actorDirection = direction }
        } else if (target.direction != 0) {
            actorDirection = target.direction
        }
        onFinish()
    }
}
