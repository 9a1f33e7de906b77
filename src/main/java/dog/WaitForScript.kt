package dog

import rs.core.task.AsyncTask

/** Finishes once the given script has finished (at once if there is none or it already has). */
class WaitForScript(private val script: AsyncTask?) : AsyncTask() {
    override fun doStart() {
        val s = script
        if (s == null || s.isFinished) done() else s.onFinishSignal.add { if (!isFinished) done() }
    }
}
