package care

import app.landscape.LandscapeView

/**
 * Grandpa's needs and mood. Time (ms) makes him tired, thirsty for coffee and bored; a finished
 * scene gives its time back (a negative span, moodEffect) and eases them; a weather change or a
 * new day (reset) sets them back. Satisfaction 0..1 gives his stage and mood.
 */
class GrandpaNeeds(private val view: LandscapeView) {
    private var satisfaction = 0.5f
    private var fatigue = 0f
    private var thirst = 0f
    private var heatCap = 1f

    fun update(ms: Float) {
        // 15 minutes (900000 ms) adds 0.5. A negative span lowers it, clamped at 0.
        fatigue = (fatigue + ms / FATIGUE_MS).coerceIn(0f, 1f)
        // Thirst goes from 0 to full over 20 minutes.
        thirst = (thirst + ms / THIRST_MS).coerceIn(0f, 1f)
        // Time works the other way here: satisfaction falls, from full to 0 over 40 minutes.
        satisfaction = (satisfaction - ms / BOREDOM_MS).coerceIn(0f, 1f)
    }

    /** Rested and not thirsty; rain or snow starts him less content than a dry day. */
    fun reset() {
        fatigue = 0f
        thirst = 0f
        heatCap = 1f
        // Satisfaction starts at 0.6 on a dry day, or 0.3 in rain or snow, so a wet day begins
        // discontent.
        satisfaction = if (view.context.weather().sky.precipitation.isFalling()) 0.3f else 0.6f
    }

    fun satisfaction() = satisfaction

    fun setSatisfaction(value: Float) {
        // Clamped so stage and mood always see 0..1.
        satisfaction = value.coerceIn(0f, 1f)
    }

    /** 0 angry (below 0.1), 1 discontent (below 0.5), 2 content. */
    fun stage() = if (satisfaction < 0.1f) 0 else if (satisfaction < 0.5f) 1 else 2

    /** 1 happy, 2 sad, 0 neither. */
    fun mood() = if (satisfaction > 0.7f) 1 else if (satisfaction < 0.3f) 2 else 0

    fun energy() = 1f - fatigue

    /** 0 rested, 1 a little, 2 quite, 3 very tired. */
    fun getTiredness() = (fatigue * 3f).toInt()

    fun isTired() = fatigue > 0.7f

    fun wantsBench() = fatigue > 0.4f

    fun wantsCoffee() = thirst > 0.6f

    /** Freshly rested after a while inside, he stretches before work. */
    fun shouldStretch() = fatigue < 0.1f

    /** 0 at 20 degrees or below, 1 at 35 and above; capped after he has cooled down. */
    fun heatLevel(): Float {
        val temperature = view.context.weather().temperature
        // 27.5 degrees gives 0.5. Without a provided temperature it gives 0.
        return minOf(heatCap, if (temperature.isProvided()) ((temperature.value() - 20f) / 15f).coerceIn(0f, 1f) else 0f)
    }

    /** Cools him down (rain): his heat stays at most [level] until the next reset. */
    fun setHeatLevel(level: Float) {
        // Not clamped; only reset lifts the cap back to 1.
        heatCap = level
    }

    fun isHot() = heatLevel() > 0.5f

    private companion object {
        const val FATIGUE_MS = 30 * 60_000f
        const val THIRST_MS = 20 * 60_000f
        const val BOREDOM_MS = 40 * 60_000f
    }
}
