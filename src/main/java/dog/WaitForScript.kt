package dog

import rs.core.task.AsyncTask

/** Finishes once the given script has started (at once if there is none or it already has). */
class WaitForScript(private val script: AsyncTask?) : AsyncTask() {
    override fun doStart() = doTick()

    override fun doTick() {
        if (isRunning && script?.isStarted != false) done()
    }
}
