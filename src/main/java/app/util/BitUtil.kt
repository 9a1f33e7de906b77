package app.util

/**
 * The 32 guard matters: 1 shl 32 is 1 in Kotlin, which would give a mask of 0.
 */
object BitUtil {
    /** The lowest [bits] bits set: mask(3) = 0b111. */
    fun mask(bits: Int): Int = if (bits >= 32) -1 else (1 shl bits) - 1
}
