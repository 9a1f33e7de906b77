package m4

/** The direction helper under the short name one scene imports it by: d(direction) is its sign, -1 or +1. */
object p_2 {
    fun d(direction: Int): Int = util.DirectionUtils.sign(direction).toInt()
}
