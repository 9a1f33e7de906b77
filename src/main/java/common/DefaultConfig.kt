package common

/** App-wide settings, read from system properties (village.debug, village.logScripts, village.lowQuality, village.mobile, village.speed). */
object DefaultConfig {
    var debug = flag("debug")
    var logScripts = flag("logScripts")
    var isLowQuality = flag("lowQuality")
    var isMobile = flag("mobile")
    /**
     * A missing or unparsable village.speed gives 1, which is real time.
     */
    val time = TimeSettings(System.getProperty("village.speed")?.toFloatOrNull() ?: 1f)

    /** Speed of the scene clock relative to real time. */
    class TimeSettings(private val speed: Float) {
        fun getSpeed(): Float = speed
    }

    /**
     * Only the exact text "true" turns a flag on; a missing property, "TRUE" or "1" leaves it off.
     */
    internal fun flag(name: String): Boolean = System.getProperty("village.$name") == "true"
}
