package app.command

import app.spine.actor.TrackOptions

/** Like PlayAnimationCommand, but cuts to the clip with no mix from the previous one. */
open class PlayAnimationBlendlessCommand(name: String, loop: Boolean = false, force: Boolean = false) : PlayAnimationCommand(name, loop, force) {
    override fun play() {
        // Always starts the clip again, even a looping one already playing. A mix of 0 cuts
        // straight to it.
        listen(getScript().task.setAnimation(0, TrackOptions(name, loop, mixDuration = 0f)))
    }
}
