// Stand-in for the spine actor's track request (app.spine.actor.TrackOptions): which clip a track plays and how.
package app.spine.actor

class TrackOptions(
    val name: String,
    val loop: Boolean = false,
    val add: Boolean = false,
    val reversed: Boolean = false,
    val delay: Float = 0f,
    val startTime: Float = Float.NaN,
    val mixDuration: Float = Float.NaN,
    val timeScale: Float = 1f,
    val pause: Boolean = false,
    val interrupting: Boolean = false,
) {
    fun getMix() = mixDuration
    fun isReversed() = reversed
    fun isInterrupting() = interrupting
}
