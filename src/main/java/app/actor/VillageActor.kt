package app.actor

import app.landscape.LandscapeView
import app.spine.actor.SpineLandscapeActor
import rs.lib.mp.pixi.DisplayObject

/**
 * An actor that takes part in the village's scenes (the animals, grandpa, grandma), with the one
 * activity bookkeeping the scenes read:
 * - a scene reserves the actor for its activity: setActivity, the activity is pending;
 * - the actor's part enters the activity (enterPendingActivity: at its start in the snowball,
 *   once the scene plays it in the cats' scenes), the activity is current;
 * - from the reservation until finishActivity the actor is in the activity: isActivityActive,
 *   hasActivity and isInActivity say so (an animal with none is asked to join first: Animal).
 * A caller that wants the actor to itself waits in whenFree until the actor is free: each kind of
 * actor says what free means for it (isFree), which is checked at once and then every frame.
 */
abstract class VillageActor(view: LandscapeView, body: DisplayObject? = null) : SpineLandscapeActor(view, body) {
    /** The activity the actor is reserved for and has not entered yet. */
    var pendingActivity: String? = null
        private set

    /** The activity the actor has entered: its part has started. */
    var currentActivity: String? = null
        private set

    private val freeCallbacks = ArrayList<() -> Unit>()

    /** Reserves the actor for an activity (its id, or a Named activity); null ends the activity. */
    fun setActivity(activity: Any?) {
        // A String is the id itself and a Named gives its activityId. Any other object leaves
        // nothing pending.
        pendingActivity = activity as? String ?: (activity as? Named)?.activityId
        // Only null also drops an entered activity. An unknown object clears just the pending one.
        if (activity == null) finishActivity()
    }

    /** The actor's part has started: the activity it is reserved for becomes the one it is in. */
    fun enterPendingActivity() {
        // With nothing pending, the current activity is kept, so entering twice changes nothing.
        currentActivity = pendingActivity ?: currentActivity
        pendingActivity = null
    }

    /** Reserved for the activity or in it. */
    fun isActivityActive(id: String) = pendingActivity == id || currentActivity == id

    /** Whether the actor is in the activity (reserved or entered); an animal may be asked to join it first. */
    open fun isInActivity(id: String) = isActivityActive(id)

    /**
     * With no id, this checks for any activity, pending or entered.
     */
    fun hasActivity(id: String? = null) = if (id == null) pendingActivity != null || currentActivity != null else isActivityActive(id)

    fun finishActivity() {
        pendingActivity = null
        currentActivity = null
    }

    /** Whether a caller waiting in whenFree may have the actor now. */
    protected abstract fun isFree(): Boolean

    val isReleaseRequested get() = freeCallbacks.isNotEmpty()

    /** Runs [callback] now if the actor is free, otherwise on the first frame it is. */
    fun whenFree(callback: () -> Unit) {
        // Queued before the check, so callers are served in call order, behind those already
        // waiting.
        freeCallbacks.add(callback)
        completeRelease()
    }

    /** Runs the waiting callbacks in turn while the actor stays free. */
    fun completeRelease() {
        // isFree is re-checked before each callback. One that takes the actor (by reserving or
        // blocking it) keeps the rest waiting.
        while (freeCallbacks.isNotEmpty() && isFree()) freeCallbacks.removeAt(0)()
    }

    override fun tick(delta: Long) {
        super.tick(delta)
        // Runs after the actor's own tick each frame, so that frame's changes are seen first.
        completeRelease()
    }

    /** Something with an activity id that can be set as an actor's activity. */
    interface Named {
        val activityId: String
    }
}
