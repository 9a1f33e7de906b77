/*
 * Maps each script id to a Req. Req's defaults allow all four seasons, -40 to 45 degrees and
 * minutes 360 to 1320, but forbid precipitation, storm and tiredness. Each entry in load()
 * overrides only the fields it needs, and indoorish() is the shorthand for the entries allowed in
 * any weather.
 */
package village

/**
 * When grandpa may start each of his own scripts, by script id: weather, season, sky, time of day
 * (minutes from midnight) and his tiredness.
 */
object ScriptRequirements {
    class Range(val min: Float, val max: Float)

    class Req(
        val seasons: List<String> = ALL,
        val temperatureRange: Range = Range(-40f, 45f),
        val allowedInPrecipitation: Boolean = false,
        val allowedWhenTired: Boolean = false,
        val allowedInStorm: Boolean = false,
        val timeRange: IntRange = 6 * 60..22 * 60,
        val skies: List<String> = emptyList(),
    ) {
    }

    /**
     * Req reads ALL as its default at each construction, not when the class is declared, so
     * declaring ALL below Req still works.
     */
    private val ALL = listOf("spring", "summer", "autumn", "winter")
    private val WARM = listOf("spring", "summer", "autumn")
    /**
     * 0 until 1440 covers every minute of the day, while the default 6 * 60..22 * 60 is 360..1320
     * with both ends included.
     */
    private val ANYTIME = 0 until 24 * 60

    /** Scripts he may start in any weather. */
    private fun indoorish(tired: Boolean = true) = Req(allowedInPrecipitation = true, allowedWhenTired = tired)

    /**
     * Builds a new map on each call. The four horse ids share no key with the grandpa ids, so +
     * adds them without replacing any entry.
     */
    fun load(): Map<String, Req> = mapOf(
        "grandpa_wave" to indoorish(),
        "grandpa_pet" to Req(),
        "grandpa_noop" to Req(allowedInPrecipitation = true, allowedWhenTired = true, allowedInStorm = true, timeRange = ANYTIME),
        "grandpa_sleep" to Req(allowedWhenTired = true),
        "grandpa_wander" to Req(temperatureRange = Range(-10f, 35f)),
        "grandpa_yawn" to indoorish(),
        "grandpa_bench" to Req(WARM, Range(-5f, 35f), allowedWhenTired = true),
        "grandpa_talk" to Req(),
        "grandpa_shaman" to Req(WARM),
        "grandpa_apple_tree" to Req(listOf("summer", "autumn")),
        "grandpa_digging" to Req(WARM),
        "grandpa_plant" to Req(listOf("spring", "summer")),
        "grandpa_hello" to indoorish(false),
        "grandpa_laugh" to indoorish(),
        "grandpa_walk_around" to Req(),
        "grandpa_blink" to indoorish(),
        "grandpa_coffee" to indoorish(),
        "grandpa_pig_pursuit" to Req(WARM),
        "grandpa_single_action" to Req(allowedInPrecipitation = true, allowedWhenTired = true, allowedInStorm = true, timeRange = ANYTIME),
        "grandpa_bench_chicken" to Req(WARM, allowedWhenTired = true),
        "grandpa_woodcutter" to Req(listOf("winter"), Range(-30f, 10f), allowedInPrecipitation = true),
        "grandpa_mow" to Req(WARM, Range(5f, 35f)),
    ) + listOf(0, 1, 3, 6).associate { "horse_$it" to Req(WARM) } // the horse's scripts offered in his list
}
