package app.command

import app.spine.actor.TrackOptions
import rs.lib.mp.spine.SpineTrackEntry

/** Plays one clip on track 0 and finishes when it has played through. */
open class PlayAnimationCommand(@get:JvmName("clipName") val name: String, val loop: Boolean = false, val force: Boolean = false) : ActionTask() {
    /** Gets the names of the spine events the clip fires. */
    var listener: ((String) -> Unit)? = null
    private var onUpdate: (() -> Unit)? = null

    fun setOnUpdate(f: () -> Unit) {
        onUpdate = f
    }

    /** A scene may name the step apart from its clip. */
    override val animationName: String
        get() = name

    override fun getName(): String = "play($animationName)"

    /** Unless forced, a looping clip that is already playing is kept instead of restarted. */
    override fun play() {
        val s = getScript()
        val current = s.spineObject.getState().getCurrent(0)
        // Keeps a looping clip that is already playing, so it does not jump back to its start.
        if (!force && loop && current != null && current.getAnimationName() == name) return
        listen(s.task.setAnimation(0, TrackOptions(name, loop)))
    }

    protected fun listen(entry: SpineTrackEntry) {
        // With no listener set before play, no spine listener is attached at all.
        if (listener == null) return
        // Only spine EVENT callbacks are passed on, by event name.
        entry.setListener { _, type, _, eventName -> if (type == SpineTrackEntry.EVENT) listener?.invoke(eventName) }
    }

    override fun update(dt: Float) {
        // onUpdate runs every frame before the completion check, the last frame included.
        onUpdate?.invoke()
        updateAnimation(0, dt)
    }
}
