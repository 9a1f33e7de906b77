package app.command

/** Turns the actor to face a direction (1 left, 2 right; 0 turns him around): plays "<base>/turn" and flips when it ends. */
class TurnCommand(private val direction: Int) : ActionTask() {
    private var target = direction

    override fun getName(): String = "turn($direction)"

    override fun onStart() {
        val s = getScript()
        s.motion.stop()
        // Direction 0 is resolved once, at start, to the opposite of the current facing; update
        // keeps that fixed target.
        target = if (direction == 0) util.DirectionUtils.opposite(s.actorDirection) else direction
        val clip = s.skeletonActor.getBaseAnimationName() + "/turn"
        // If he already faces the target, or this base has no turn clip, the facing is set at once
        // and nothing plays.
        if (s.actorDirection == target || !s.spineObject.getState().hasAnimation(clip)) {
            s.actorDirection = target
            finish()
            return
        }
        s.task.setAnimation(0, clip, false)
    }

    override fun update(dt: Float) {
        // The facing changes only in the callback, so for the whole clip the actor still faces the
        // old way.
        updateAnimation(0, dt) { getScript().actorDirection = target }
    }
}
