package app.scene

/**
 * The landscape's present conditions (season, precipitation, cloud cover, temperature, wind),
 * read again on update() so scene conditions can be checked against one consistent snapshot.
 */
class LandscapeConditions(private val landscape: HouseLandscape) {
    data class State(
        val season: String,
        val clouds: String,
        val precipitation: Boolean,
        val temperature: Float,
        val windSpeed: Float,
    )

    /**
     * Null until the first update or getState; later reads keep these values until update runs
     * again.
     */
    private var state: State? = null

    fun update() {
        val context = landscape.context
        val weather = context.weather
        // All fields are read in one go, so checks see one moment's weather rather than a mix.
        state = State(
            context.season.getId(),
            weather.sky.clouds.id(),
            weather.precipitation.isFalling(),
            weather.temperature.value(),
            context.getWindSpeed(),
        )
    }

    /** The snapshot of the last update(); the first read takes one. */
    fun getState(): State = state ?: run { update(); checkNotNull(state) }
}
