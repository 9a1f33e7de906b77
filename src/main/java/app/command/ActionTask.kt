package app.command

import app.scene.ScriptSpineActor
import kotlin.reflect.KClass

/**
 * A command queued in a script's CommandQueue: started once, then ticked every frame (dt in
 * seconds) until it finishes or is cancelled.
 */
abstract class ActionTask {
    private var script: ScriptSpineActor? = null
    private var finished = false
    var isCancelled = false
        private set

    /** An uninterruptible command (a door passage, say) ignores cancel() until it ends by itself. */
    var isInterruptible = true
        private set

    fun setInterruptible(interruptible: Boolean) {
        isInterruptible = interruptible
    }

    fun setScript(script: ScriptSpineActor) {
        this.script = script
    }

    /**
     * Throws until setScript has run.
     */
    fun getScript(): ScriptSpineActor = checkNotNull(script) { "${getName()} is not queued" }

    /** How the step is shown in logs: its clip, or its class. */
    open val animationName: String
        get() = this::class.simpleName ?: "action"

    open fun getName(): String = animationName

    /** The state class the queue reports while this command runs; ActionTask means "my own class". */
    open fun getType(): KClass<*> = ActionTask::class

    fun isFinished(): Boolean = finished

    open fun start() {
        onStart()
    }

    /** By default a command does its work in play(). */
    protected open fun onStart() {
        play()
    }

    open fun play() {
    }

    /** One frame; a command may replace the whole step, by default it runs update(). */
    open fun tick(dt: Float) {
        // Ticks after finish are ignored.
        if (!finished) update(dt)
    }

    /** By default the command lasts as long as the animation on track 0. */
    open fun update(dt: Float) {
        updateAnimation(0, dt)
    }

    fun finish() {
        // onFinish runs at most once, whether the command ended on its own or was cancelled.
        if (finished) return
        finished = true
        onFinish()
    }

    open fun cancel() {
        // A finished or uninterruptible command ignores cancel, and isCancelled stays false.
        if (finished || !isInterruptible) return
        isCancelled = true
        finish()
    }

    protected open fun onFinish() {
    }

    /** Finishes once the entry on the track has played through (or the track is empty); onComplete runs first. */
    fun updateAnimation(track: Int, dt: Float, onComplete: (() -> Unit)? = null) {
        val entry = getScript().spineObject.getState().getCurrent(track)
        // An empty track counts as done, so a command whose clip never started does not wait
        // forever.
        if (entry == null || entry.isComplete()) {
            onComplete?.invoke()
            finish()
        }
    }
}
