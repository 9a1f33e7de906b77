package util

/**
 * Actor directions: 1 left, 2 right; as level ports 3 leads up (to the next deeper level) and 4 down.
 */
object DirectionUtils {
    const val LEFT = 1
    const val RIGHT = 2
    const val UP = 3
    const val DOWN = 4

    /** -1 for left, +1 for right. */
    fun sign(direction: Int): Float = if (direction == RIGHT) 1f else -1f

    /**
     * A sign of zero counts as right.
     */
    fun fromSign(sign: Number): Int = if (sign.toFloat() >= 0f) RIGHT else LEFT

    /**
     * Values other than the four directions come back unchanged.
     */
    fun opposite(direction: Int): Int = when (direction) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        UP -> DOWN
        DOWN -> UP
        else -> direction
    }

    /**
     * Only 1..4 are valid.
     */
    fun isValid(direction: Int): Boolean = direction in LEFT..DOWN

    /** A port that leaves the current level. */
    fun isLevelChange(direction: Int): Boolean = direction == UP || direction == DOWN

    /** 1-based slot of a direction in per-direction offset arrays, which list the right-facing slot first. */
    fun toIndex(direction: Int): Int = if (direction == RIGHT) 1 else 2

    /**
     * Values other than the four directions give "none".
     */
    fun suffix(direction: Int): String = when (direction) {
        LEFT -> "left"
        RIGHT -> "right"
        UP -> "up"
        DOWN -> "down"
        else -> "none"
    }
}
