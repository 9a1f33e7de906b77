package app.command

/** Switches the gait of the following moves: "run" or "walk". */
class AnimationEvent(private val gait: String) : ActionTask() {
    override fun getName(): String = "gait($gait)"

    override fun onStart() {
        // Any gait other than "run" means walking.
        if (gait == "run") getScript().startRunAnimation() else getScript().startWalkAnimation()
        finish()
    }
}
