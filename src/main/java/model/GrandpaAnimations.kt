package model

/** Grandpa's idle clips, and his head clips played on track 1 over his body clip. */
object GrandpaAnimations {
    fun idleAnimations() = app.grandpa.Grandpa.idleAnimations

    private val headTurns = arrayOf("head/turn_left", "head/turn_right", "head/look_up")

    fun headTurnAnimations() = headTurns
}
