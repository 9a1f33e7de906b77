package village

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineTrackEntry

/** Sets (or with [queue], queues) a clip on a spine actor's track; null for an actor without spine. */
fun setActorAnimation(actor: Actor, track: Int, name: String, queue: Boolean = false): SpineTrackEntry? {
    val state = (actor as? app.spine.actor.SpineLandscapeActor)?.spineObject?.state ?: return null
    // A queued clip starts after the track's current one ends, while set replaces it at once;
    // neither loops.
    return if (queue) state.addAnimation(track, name, false) else state.setAnimation(track, name, false)
}
