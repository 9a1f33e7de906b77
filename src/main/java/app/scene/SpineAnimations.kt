package app.scene

import animal.behavior.Animal
import app.spine.actor.TrackOptions
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Sets the spine tracks of a script's actor. Unset mix and time scale come from the script
 * (getTransitionDuration, getAnimationTimeScale).
 */
open class SpineAnimations(private val script: ScriptSpineActor) {
    fun setAnimation(track: Int, options: TrackOptions): SpineTrackEntry = createTrackEntry(track, options)

    fun setAnimation(track: Int, name: String, loop: Boolean, add: Boolean = false): SpineTrackEntry =
        createTrackEntry(track, TrackOptions(name, loop, add))

    fun hasTrack(track: Int): Boolean = script.spineObject.getState().getCurrent(track) != null

    /** Lets the track play out its current clip, then fades it out over the given seconds. */
    fun delay(track: Int, seconds: Float) {
        script.spineObject.getState().addEmptyAnimation(track, seconds, 0f)
    }

    /** Empties every track at once. */
    fun stop() {
        script.spineObject.getState().setEmptyAnimations(0f)
    }

    open fun createTrackEntry(track: Int, options: TrackOptions): SpineTrackEntry {
        val state = script.spineObject.getState()
        // Read before the new entry replaces it. An empty name means the mix is chosen for a start
        // from nothing.
        val current = state.getCurrent(track)?.getAnimationName() ?: ""
        // With add, the clip is queued after the current one plus the delay; otherwise it replaces
        // it at once.
        val entry = if (options.add) state.addAnimation(track, options.name, options.loop, options.delay)
        else state.setAnimation(track, options.name, options.loop)
        // NaN means unset, so an explicit mix of 0 can still be asked for.
        entry.mixDuration = if (options.mixDuration.isNaN()) script.getTransitionDuration(current, options.name) else options.mixDuration
        // The caller's scale applies on top of the script's speed for the clip.
        entry.timeScale = if (options.pause) 0f else options.timeScale * script.getAnimationTimeScale(track, options.name)
        entry.reverse = options.reversed
        // NaN keeps the entry's own start time.
        if (!options.startTime.isNaN()) entry.trackTime = options.startTime
        // An animal lays its own head and tail tracks over a new clip.
        (script.actor as? Animal)?.onAnimationEvent(track, options, entry)
        return entry
    }

    /**
     * No mix or time scale is applied here, since there is no script to supply them.
     */
    companion object {
        /** Sets an animation on a spine object that no script drives. */
        fun setAnimation(obj: SpineObject, track: Int, name: String, loop: Boolean): SpineTrackEntry =
            obj.getState().setAnimation(track, name, loop)
    }
}
