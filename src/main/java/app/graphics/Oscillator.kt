package app.graphics

import kotlin.math.PI
import kotlin.math.sin

/** Pulsing values for glows and blinking. */
object Oscillator {
    /** Swings between 1 - depth and 1, [perMinute] times a minute, at time [t] seconds. */
    fun wave(t: Float, perMinute: Float, depth: Float): Float =
        1f - depth + depth * (0.5f + 0.5f * sin(2f * PI.toFloat() * t * perMinute / 60f))
}
