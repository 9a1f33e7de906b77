package app.command

import app.scene.ScriptSpineActor
import rs.core.task.AsyncTask

/**
 * Runs a child script of the queue's script and finishes when the child finishes; onDone gets the
 * child. The child's own command queue is advanced from here, by its root, from the frame after the
 * child started, as an actor runs a script it is given from its next tick.
 */
class AddScriptCommand(private val child: AsyncTask, private val onDone: ((AsyncTask) -> Unit)? = null) : ActionTask() {
    private var started = false

    override fun getName(): String = "script(${child::class.simpleName})"

    override fun onStart() {
        // Ends with the child even when the child finishes outside update.
        child.onFinishSignal.add { if (!isFinished()) finish() }
        // The child moves the actor from here; a speed left on this script (a turn ends at walking
        // speed) would drift the actor against the child's walks.
        getScript().motion.stop()
        getScript().startChild(child)
    }

    override fun update(dt: Float) {
        // The first update only marks the command started, so the child's queue is first advanced
        // on the next frame.
        if (!child.isFinished && started) (child as? ScriptSpineActor)?.scriptController?.update(dt)
        started = true
        if (child.isFinished) finish()
    }

    override fun cancel() {
        // The child is cancelled first. onDone then gets the cancelled child.
        if (!child.isFinished) child.cancel()
        super.cancel()
    }

    override fun onFinish() {
        onDone?.invoke(child)
    }
}
