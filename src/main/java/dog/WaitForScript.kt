package dog

import app.scene.ScriptSpineActor
import rs.core.task.AsyncTask
import rs.lib.mp.gl.actor.ActorScript

/**
 * Waits for the given script's actor (the cat): finishes once the script that actor runs now has
 * nothing queued, as a part waiting for its partner does (at once if there is none).
 */
class WaitForScript(private val script: AsyncTask?) : AsyncTask() {
    /**
     * The check also runs at start, so it can finish without a tick.
     */
    override fun doStart() = doTick()

    override fun doTick() {
        val now = (script as? ActorScript)?.actor?.getCurrentScript() as? ScriptSpineActor
        // These all count as idle: a null or non-actor script, an actor running no
        // ScriptSpineActor, or one without a controller. isRunning keeps done from being called
        // twice.
        if (isRunning && now?.scriptController?.isIdle() != false) done()
    }
}
