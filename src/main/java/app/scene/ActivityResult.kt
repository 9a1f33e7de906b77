package app.scene

/** Answer of a script asked whether an activity may start: PASS defers to the script's own check. */
enum class ActivityResult { PASS, REJECT, ACCEPT }
