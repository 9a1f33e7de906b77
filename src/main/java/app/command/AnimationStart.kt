package app.command

import math.Vector2

/**
 * Walks the navigation graph from the node nearest the actor to the target node (through every
 * node in turn when given several); the last leg may end at an offset from the node.
 */
class AnimationStart(private val nodes: Array<Int>, private val offset: Vector2? = null, private val exact: Boolean = false) : ActionTask() {
    constructor(node: Int) : this(arrayOf(node))
    constructor(node: Int, offset: Vector2, exact: Boolean) : this(arrayOf(node), offset, exact)

    override fun getName(): String = "walkTo(${nodes.joinToString()})"

    override fun onStart() {
        val s = getScript()
        val nav = s.navigation
        val moves = ArrayList<ActionTask>()
        // Starts from the node nearest the actor, not from its exact position.
        var from = nav.findNearest(s.worldPos)
        for ((i, node) in nodes.withIndex()) {
            // Later legs start on the node the previous leg ended at.
            for (step in nav.findPath(from, node).drop(if (i == 0) 0 else 1)) moves.add(MoveTask(step))
            from = node
        }
        if (offset != null && moves.isNotEmpty()) {
            // Only the last step is replaced, by a move to the last node plus the offset. With no
            // moves, the offset is dropped.
            moves[moves.size - 1] = MoveTask(nodes.last(), if (exact) MoveTask.MoveMode.MOVE_OFFSET_EXACT else MoveTask.MoveMode.MOVE_OFFSET).also { it.setOffset(offset) }
        }
        // Inserted at the front, so the moves run before anything queued after this command.
        s.scriptController.insertCommands(0, moves)
        finish()
    }
}
