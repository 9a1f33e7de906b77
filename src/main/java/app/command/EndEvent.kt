package app.command

/** Last command of a script: finishes the script. */
class EndEvent : ActionTask() {
    override fun getName(): String = "end"

    override fun onStart() {
        // Finishes itself, then ends the whole script.
        finish()
        getScript().finish()
    }
}
