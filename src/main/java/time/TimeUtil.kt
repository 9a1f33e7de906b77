package time

/** Clock arithmetic on local time in ms. */
object TimeUtil {
    /** Minutes since local midnight, 0..1439. */
    fun minuteOfDay(localTimeMs: Long): Int = Math.floorMod(localTimeMs / 60_000L, 24 * 60L).toInt()
}
