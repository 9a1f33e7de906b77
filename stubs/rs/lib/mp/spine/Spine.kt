// Stand-in for the Spine runtime objects (rs.lib.mp.spine): no skeleton files exist, so any animation name
// plays for a fixed length (1 s, longer if events were placed later), then completes and calls its listeners.
package rs.lib.mp.spine

import rs.core.task.AsyncTask
import rs.lib.mp.pixi.AssetLoader
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Renderer

typealias SpineListener = (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit

class SpineStateData {
    internal val events = HashMap<String, MutableList<Pair<Float, String>>>()
    fun addEvent(animation: String, frame: Int, name: String) {
        events.getOrPut(animation) { ArrayList() }.add(frame / 30f to name)
    }
    fun duration(animation: String) = maxOf(1f, (events[animation]?.maxOf { it.first } ?: 0f) + 1 / 30f)
}

class SpineSkeleton {
    @set:JvmName("skinP")
    var skin: String? = null
    val attachments = HashMap<String, String?>()
    fun setSkin(name: String?) { skin = name }
    fun setToSetupPose() = attachments.clear()
    fun setAttachment(slot: String, name: String?) { attachments[slot] = name }
}

class SpineTrackEntry(val state: SpineAnimationState, val trackIndex: Int, @get:JvmName("animationNameP") val animationName: String, var loop: Boolean, private val length: Float? = null) {
    @get:JvmName("trackTimeP") @set:JvmName("trackTimeP")
    var trackTime = 0f
    @get:JvmName("timeScaleP") @set:JvmName("timeScaleP")
    var timeScale = 1f
    @set:JvmName("alphaP")
    var alpha = 1f
    var mixDuration = 0f
    @get:JvmName("trackDurationP")
    val trackDuration: Float get() = length ?: state.spineObject.stateData.duration(animationName)
    /**
     * Unlike Spine, where trackTime keeps growing and only the time applied to the animation is
     * mirrored, reversing here runs trackTime down from the duration to zero. In both, no events
     * fire while reversed.
     */
    var reverse = false
        set(v) {
            field = v
            if (v) trackTime = trackDuration
        }
    @get:JvmName("completeP")
    var isComplete = false
        private set
    var isStopped = false
        private set
    private var listener: SpineListener? = null
    private val onComplete = ArrayList<() -> Unit>()

    fun getAnimationName() = animationName
    fun getTrackTime() = trackTime
    fun setTrackTime(t: Float) { trackTime = t }
    fun getTrackDuration() = trackDuration
    fun setTimeScale(s: Float) { timeScale = s }
    fun setAlpha(a: Float) { alpha = a }
    fun isComplete() = isComplete
    fun stop() { isStopped = true }
    fun setListener(l: SpineListener?) { listener = l }
    fun removeListener() { listener = null }
    fun runOnComplete(f: () -> Unit) { onComplete.add(f) }

    internal fun fire(type: Int, name: String) = listener?.invoke(state, type, this, name)

    internal fun update(dt: Float) {
        if (isStopped) return
        val d = trackDuration
        val t0 = trackTime
        if (reverse) {
            trackTime = maxOf(0f, t0 - dt * timeScale)
            if (trackTime <= 0f) complete()
            return
        }
        val t1 = t0 + dt * timeScale
        trackTime = t1
        val events = state.spineObject.stateData.events[animationName].orEmpty()
        val loops = if (loop) (t0 / d).toInt()..(t1 / d).toInt() else 0..0
        for (n in loops) for ((t, name) in events) if (t + n * d > t0 && t + n * d <= t1) fire(EVENT, name)
        if (loop) repeat((t1 / d).toInt() - (t0 / d).toInt()) { fire(COMPLETE, "complete") }
        if (t1 >= d) complete(!loop)
    }

    private fun complete(event: Boolean = true) {
        if (isComplete) return
        isComplete = true
        if (event) fire(COMPLETE, "complete")
        onComplete.toList().forEach { it() }
    }

    // The listener's second argument is the kind of report, in the runtime's order: start, interrupt,
    // end, complete, dispose, event.
    companion object {
        const val START = 0
        const val INTERRUPT = 1
        const val END = 2
        const val COMPLETE = 3
        const val EVENT = 5
    }
}

class SpineAnimationState(val spineObject: SpineObject) {
    val tracks = ArrayList<SpineTrackEntry?>()
    private val queues = HashMap<Int, ArrayDeque<SpineTrackEntry>>()

    fun getCurrent(track: Int) = tracks.getOrNull(track)

    /**
     * Any non-empty name counts as an animation in this stub, unlike Spine, whose skeleton data
     * finds only the animations it defines.
     */
    fun hasAnimation(name: String?) = !name.isNullOrEmpty()

    fun getAnimationDuration(name: String) = spineObject.stateData.duration(name)

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        queues.remove(track)
        return begin(SpineTrackEntry(this, track, name, loop))
    }

    /**
     * The delay is ignored in this stub: a queued entry starts on the update in which the entry
     * before it completes. Spine uses the delay to time when the queued entry starts.
     */
    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float = 0f): SpineTrackEntry {
        val e = SpineTrackEntry(this, track, name, loop)
        if (getCurrent(track) == null) return begin(e)
        queues.getOrPut(track) { ArrayDeque() }.add(e)
        return e
    }

    fun addEmptyAnimation(track: Int, mix: Float, delay: Float = 0f): SpineTrackEntry {
        val e = SpineTrackEntry(this, track, "", false, mix)
        if (getCurrent(track) == null) return begin(e)
        queues.getOrPut(track) { ArrayDeque() }.add(e)
        return e
    }

    /**
     * The mix is ignored here: every track is cleared at once, firing interrupt and end. Spine
     * instead sets an empty animation on each track and mixes it out over mix seconds.
     */
    fun setEmptyAnimations(mix: Float) {
        queues.clear()
        for (i in tracks.indices) clear(i)
    }

    fun clearTrack(track: Int) {
        queues.remove(track)
        clear(track)
    }

    private fun clear(track: Int) {
        val old = getCurrent(track) ?: return
        tracks[track] = null
        old.fire(SpineTrackEntry.INTERRUPT, "interrupt")
        old.fire(SpineTrackEntry.END, "end")
    }

    private fun begin(e: SpineTrackEntry): SpineTrackEntry {
        while (tracks.size <= e.trackIndex) tracks.add(null)
        clear(e.trackIndex)
        tracks[e.trackIndex] = e
        e.mixDuration = spineObject.defaultMix
        e.fire(SpineTrackEntry.START, "start")
        return e
    }

    fun update(dt: Float) {
        for (i in tracks.indices) {
            val e = tracks[i] ?: continue
            e.update(dt)
            if (!e.isComplete || tracks[i] !== e) continue
            val next = queues[i]?.removeFirstOrNull()
            if (next != null) begin(next) else if (e.animationName == "") clear(i)
        }
    }
}

open class SpineObject(val renderer: Renderer? = null, val manager: Any? = null) : DisplayObject() {
    val stateData = SpineStateData()
    val skeleton = SpineSkeleton()
    @get:JvmName("stateP")
    val state = SpineAnimationState(this)
    @set:JvmName("defaultMixP")
    var defaultMix = 0.25f
    var isPlaying = true
    @set:JvmName("playingP")
    var playing by ::isPlaying
    var useCulling = true
    var timeScale = 1f
    private var path = ""
    private var handle = -1
    var appliedColorTransform: FloatArray? = null
        private set
    private val slotColorTransforms = HashMap<String, FloatArray>()
    private val attachmentColors = HashMap<String, Any?>()

    init {
        live.add(this)
    }

    fun load(path: String) {
        this.path = path
        handle = ++handles
    }

    fun getState() = state
    fun isLoaded() = handle != -1 && !isDisposed
    fun getHandle() = handle
    fun getPath() = path
    fun getSkelHash() = path.hashCode().toString(16)
    fun setDefaultMix(mix: Float) { defaultMix = mix }
    fun setAnimation(track: Int, name: String, loop: Boolean, add: Boolean = false) =
        if (add) state.addAnimation(track, name, loop) else state.setAnimation(track, name, loop)
    fun setAttachment(slot: String, name: String?) = skeleton.setAttachment(slot, name)
    fun setAttachmentColor(slot: String, color: Any?) { attachmentColors[slot] = color }
    fun setSlotColorTransform(slot: String, ct: FloatArray, combine: Boolean = false) {
        val own = requestColorTransform()
        slotColorTransforms[slot] = if (combine) FloatArray(8) { i -> if (i < 4) ct[i] * own[i] else ct[i] + own[i] } else ct.copyOf()
    }
    fun setColorTransform(ct: FloatArray) { colorTransform = ct.copyOf() }
    fun applyColorTransform() { appliedColorTransform = requestColorTransform().copyOf() }

    fun update(dt: Float) {
        if (isPlaying && isLoaded()) state.update(dt * timeScale)
    }

    override fun dispose() {
        live.remove(this)
        state.setEmptyAnimations(0f)
        super.dispose()
    }

    companion object {
        val live = LinkedHashSet<SpineObject>()
        private var handles = 0
    }
}

class SpineLoadTask(val renderer: Renderer, val loader: AssetLoader?, val zipPath: String, val atlas: String, val skels: Array<String>) : AsyncTask() {
    var obj: SpineObject? = null
        private set

    override fun doStart() {
        obj = SpineObject(renderer).apply { load("$zipPath/${skels.joinToString()}") }
        finish()
    }
}
