package time

/** Wall clock of the village scripts (idle timers, random seeds). */
object Clock {
    /**
     * Epoch milliseconds in UTC, not local time. The value follows any change to the system clock.
     */
    fun now(): Long = System.currentTimeMillis()
}
