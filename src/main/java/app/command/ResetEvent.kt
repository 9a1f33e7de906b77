package app.command

/** Ends a walk: stops the actor where it is. */
class ResetEvent : ActionTask() {
    override fun getName(): String = "reset"

    override fun onStart() {
        val s = getScript()
        // Stops the motion speed and the movement both, and finishes in the same frame.
        s.motion.stop()
        s.stopMovement()
        finish()
    }
}
