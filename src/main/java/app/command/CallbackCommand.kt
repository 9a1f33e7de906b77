package app.command

import rs.core.task.AsyncTask

/** Calls the callback with the script when its turn comes, then finishes. */
class CallbackCommand(private val callback: (AsyncTask) -> Unit) : ActionTask() {
    override fun getName(): String = "callback"

    override fun onStart() {
        // Runs at its turn and finishes in the same frame.
        callback(getScript())
        finish()
    }
}
