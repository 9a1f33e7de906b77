package steps

import app.command.MoveTask
import math.Vector2
import rs.lib.mp.pixi.Container

/**
 * Moves the actor between two levels: it starts at [start] (the exit on its level), walks to [end]
 * (the same exit on the other level) and then belongs to the other level's [container].
 */
class MotionTransition(private val start: Vector2, private val motion: String, private val container: Container, end: Vector2) :
    MoveTask(end) {
    init {
        setSnap(true)
    }

    /**
     * The name carries the start point.
     */
    override fun getName(): String = "$motion(${start.x},${start.y})"

    override fun onStart() {
        val actor = getScript().actor
        // The actor is placed at start before the move begins, so the walk always starts from the
        // exit.
        actor.setWorldPositionXZ(start)
        // It is reparented only when it is not already in the container.
        if (actor.parent !== container) container.addChild(actor)
        super.onStart()
    }
}
