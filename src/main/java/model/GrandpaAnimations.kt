package model

/** Grandpa's head clips, played on track 1 over his body clip. */
object GrandpaAnimations {
    private val headTurns = arrayOf("head/turn_left", "head/turn_right", "head/look_up")

    /**
     * This returns the same array each call, so a change to it is seen by every caller.
     */
    fun headTurnAnimations() = headTurns
}
