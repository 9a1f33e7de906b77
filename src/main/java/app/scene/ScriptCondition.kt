package app.scene

import calendar.SeasonIds

data class YoScriptCondition(
    /**
     * Whitelist of seasons
     */
    var seasons: List<Any> = SeasonIds.all,
    /**
     * Whitelist of cloud cover
     */
    var clouds:List<Any> = emptyList(),
    /**
     * Temperature range
     */
    var temp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    /**
     * Water temperature range
     */
    var waterTemp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    /**
     * Hour range
     */
    var hour: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    /**
     * Ignore sleep state
     */
    var ignoreSleep: Boolean = false,
    /**
     * Ignore precipitation
     */
    var ignorePrecip: Boolean = true,
    /**
     * Ignore Overcast
     */
    var ignoreOvercast: Boolean = true
)
