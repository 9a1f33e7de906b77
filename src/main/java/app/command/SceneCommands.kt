package app.command

/** Empties the overlay tracks (1 and up: head, tail, props), so the next clip plays on its own. */
class ClearTracksCommand : ActionTask() {
    override fun onStart() {
        val state = getScript().spineObject.getState()
        // Track 0, the body clip, is kept.
        for (track in 1 until state.tracks.size) state.clearTrack(track)
        finish()
    }
}

/** A clip of a whole scene (several actors drawn in one skeleton): overlay tracks are cleared first. */
class PlaySceneCommand(name: String) : PlayAnimationCommand(name) {
    override fun play() {
        val state = getScript().spineObject.getState()
        // Overlays are cleared before the scene clip starts, so none plays over it.
        for (track in 1 until state.tracks.size) state.clearTrack(track)
        super.play()
    }
}

/** An idle clip: looping (the default) it lasts until another command is queued, otherwise one play. */
open class PlayIdleCommand(name: String) : PlayAnimationCommand(name, true) {
    private var looping = true

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    override fun play() {
        // A one-shot idle skips the check for a clip already looping and always starts its clip
        // again.
        if (looping) super.play() else listen(getScript().task.setAnimation(0, app.spine.actor.TrackOptions(name, false)))
    }

    override fun update(dt: Float) {
        // Looping, it ends as soon as anything is queued behind it. One-shot, it ends when the
        // clip completes.
        if (!looping) super.update(dt) else if (getScript().scriptController.hasCommand()) finish()
    }
}

/** Freezes the actor's animation in its current pose (true) or lets it play on (false). */
class HoldCommand(private val hold: Boolean) : ActionTask() {
    override fun onStart() {
        val s = getScript()
        // Freezing sets playing directly, while resuming goes through the skeleton actor.
        if (hold) s.spineObject.playing = false else s.skeletonActor.startPlayback()
        finish()
    }
}

/** Starts a sound panned to the actor, optionally after a delay; does not wait for it. */
class PlaySoundCommand(private val path: String) : ActionTask() {
    private var delayMs = 0
    private var volume = 1f

    fun setDelay(ms: Int) {
        delayMs = ms
    }

    fun setVolume(volume: Float) {
        this.volume = volume
    }

    override fun onStart() {
        val player = getScript().soundPlayer
        // Started and not awaited: the command ends at once, before the sound plays.
        if (delayMs > 0) player.loadSoundDelayed(delayMs.toLong(), path, false, volume) else player.loadSound(path, false, volume)
        finish()
    }
}

/** Shows an attachment in a slot of the actor's skeleton ("" hides the slot). */
class BoneAnimationCommand(private val slot: String, private val attachment: String) : ActionTask() {
    override fun onStart() {
        getScript().spineObject.setAttachment(slot, attachment)
        finish()
    }
}

/**
 * Keeps the actor waiting. Blocking (the default) it ends only when cancelled (the partner script
 * restarts the queue); non-blocking it ends as soon as another command is queued.
 */
class WaitActivity : ActionTask() {
    private var blocking = true

    fun setBlocking(blocking: Boolean) {
        this.blocking = blocking
    }

    override fun update(dt: Float) {
        // Blocking, update never finishes it, so only cancel ends it.
        if (!blocking && getScript().scriptController.hasCommand()) finish()
    }
}
