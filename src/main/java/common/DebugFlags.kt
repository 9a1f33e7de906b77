package common

import rs.core.event.Signal

/** Debug and test switches (system properties village.debug/test/uiTest/demo). */
object DebugFlags {
    /**
     * Read once, when the object initialises; later property changes have no effect.
     */
    var isDebug = DefaultConfig.flag("debug")
    var isTest = DefaultConfig.flag("test")
    var isUiTest = DefaultConfig.flag("uiTest")
    var isDemoMode = DefaultConfig.flag("demo")

    /** When set, the village actors are replaced by idle copies. */
    val ignoreActors = Switch(DefaultConfig.flag("ignoreActors"))
    /** Keeps the villagers outside instead of sending them home. */
    val keepOutside = Switch(false)

    /** A boolean that tells its listeners when it changes. */
    class Switch(initial: Boolean) : Signal<Boolean>() {
        var value = initial
            set(v) {
                // Setting the same value dispatches nothing, so listeners hear only real changes.
                if (field == v) return
                field = v
                dispatch(v)
            }
    }
}
