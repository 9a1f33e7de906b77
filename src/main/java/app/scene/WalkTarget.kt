/*
 * Describes where an actor should walk to and which way it faces on arrival. The spot comes from a
 * navigation node shifted by offsetX and offsetZ, or from a fixed x paired with a z or with a
 * level's z. resolvePosition picks x and a facing direction, resolveZ picks depth, and applyTo
 * writes both onto the actor through its ScriptSpineActor script. The optional offsets array
 * shifts x by facing direction.
 */
package app.scene

import level.LevelInfo
import animal.behavior.Animal
import app.navigation.Navigation
import util.DirectionUtils
import rs.lib.mp.gl.actor.Actor
import math.Vector2
import kotlin.math.abs

/**
 * A target on a landscape to which actors walk.
 * Can be defined by a navigation node, by x and z, or by x and a level, with optional offsets.
 */
open class WalkTarget() {
    var offsetZ: Float = 0f
    var offsetX: Float = 0f
    var offsets: Array<Float>? = null // x offsets, indexed by direction
    var direction = 0
    var pinned = false
    var flipped = false
    var nodeId: Int = -1
    /**
     * NaN marks x and z as unset, and isSpecified and the resolve methods test for it.
     */
    var x = Float.NaN
    var z = Float.NaN
    var slots = arrayOf<Slot>()
    var locked = false
        protected set

    class Slot(val port: Int, val direction: Int = 0) {
        fun matches(direction: Int): Boolean {
            // A direction of 0 matches every direction.
            return this.direction == 0 || direction == this.direction
        }
    }

    var level = LevelInfo.LevelId.UNDEF
    var enabled = true


    constructor(nodeId: Int) : this() {
        this.nodeId = nodeId
    }

    constructor(x: Float, z: Float) : this() {
        this.x = x
        this.z = z
    }

    constructor(x: Float, levelId: LevelInfo.LevelId) : this() {
        this.x = x
        this.level = levelId
    }


    fun applyTo(actor: Actor) {
        // The level is applied before any position, even when no point is specified, but only to
        // Animal actors.
        if (level != LevelInfo.LevelId.UNDEF && actor is Animal) actor.levelId = level
        if (isSpecified()) {
            // This cast needs the actor's current script to be a ScriptSpineActor, or it throws
            // ClassCastException.
            val script = actor.currentScript as ScriptSpineActor
            val (position, direction) = resolvePositionAndDirection(script)
            actor.setWorldPositionXZ(position)
            actor.direction = direction
        }
        else if (direction != 0) actor.direction = direction
    }

    fun resolvePositionAndDirection(script: ScriptSpineActor): Pair<Vector2, Int> {
        val (x, direction) = resolvePosition(script)
        return Pair(Vector2(x, resolveZ(script)), direction)
    }

    fun getOffsetForDirection(directionRaw: Int): Float {
        val offsets = offsets ?: return 0f
        // A raw direction that doesn't match a fixed direction is replaced by the target's own
        // direction. The result of toIndex minus one indexes the offsets array.
        val index = DirectionUtils.toIndex(if (matchesDirection(directionRaw)) directionRaw else direction) - 1
        return offsets[index]
    }

    fun isSpecified(): Boolean {
        // A level on its own does not count as specified, so applyTo then only sets the direction.
        return nodeId != -1 || !x.isNaN() || !z.isNaN()
    }

    fun isAhead(script: ScriptSpineActor): Boolean {
        val targetX = resolveXFromNav(script.navigation, script.actorDirection)
        // This is positive when the target lies on the side the actor faces; with sign +1, a
        // target at 300 and the actor at 200 give 100, so the target is ahead.
        return DirectionUtils.sign(script.actorDirection) * (targetX - script.actor.worldX) > 0
    }

    fun resolveXFromNav(nav: Navigation, directionRaw: Int): Float {
        return if (nodeId == -1) {
            check(!x.isNaN())
            x + getOffsetForDirection(directionRaw)
        } else nav.getNode(nodeId).getPosition().toArray()[0] + offsetX + getOffsetForDirection(directionRaw)
    }

    fun resolvePosition(script: ScriptSpineActor): Pair<Float, Int> {
        val actorX = script.actor.worldX
        val offsets = offsets
        val refX = if (nodeId == -1) {
            check(!x.isNaN())
            x
        }
        else script.navigation.getNode(nodeId).getPosition().toArray()[0] + offsetX

        // A fixed direction always wins and brings its matching offset with it.
        if (direction != 0) return Pair(refX + getOffsetForDirection(direction), direction)
        // With no offsets the actor faces toward refX; an actor at 100 with refX 250 gets RIGHT.
        if (offsets == null) return Pair(refX, if (actorX < refX) DirectionUtils.RIGHT else DirectionUtils.LEFT)

        // offsets[0] pairs with RIGHT and offsets[1] with LEFT, and the spot nearer the actor
        // wins; with refX 500, offsets -40 and 40 and the actor at 600, the result is 540 facing
        // LEFT.
        val x1 = refX + offsets[0]
        val x2 = refX + offsets[1]
        return if (abs(actorX - x1) < abs(actorX - x2)) Pair(x1, DirectionUtils.RIGHT) else Pair(x2, DirectionUtils.LEFT)
    }

    fun resolveZFromNav(nav: Navigation): Float {
        return if (nodeId == -1) {
            check(!z.isNaN())
            z
        } else nav.getNode(nodeId).getPosition().toArray()[1] + offsetZ
    }

    fun resolveZ(script: ScriptSpineActor): Float {
        return when {
            nodeId != -1 -> resolveZFromNav(script.navigation)
            !z.isNaN() -> z
            // The level's z is used only when there is neither a node nor a z.
            level == LevelInfo.LevelId.UNDEF -> throw IllegalStateException("No way to resolve z")
            else -> script.landscapeContext.stageHelper.findLevel(level).z
        }
    }

    fun matchesDirection(i: Int): Boolean {
        if (direction == 0) return true
        return i == direction
    }

    fun resolveWorldPoint(script: ScriptSpineActor): Vector2 {
        return resolvePositionAndDirection(script).first
    }

    override fun toString(): String {
        return "Target, nodeId=$nodeId, x=$x, z=$z, levelId=$level, xOffset=${offsetX}, zOffset=${offsetZ}"
    }

    companion object {

        fun computeTargetX(script: ScriptSpineActor, target: WalkTarget): Float {
            // Unlike resolveXFromNav, the branch without a node returns x with no direction offset
            // added.
            return if (target.nodeId == -1) {
                check(!target.x.isNaN())
                target.x
            } else script.navigation.getNode(target.nodeId).getPosition().toArray()[0] + target.offsetX + target.getOffsetForDirection(script.actorDirection)
        }
    }
}
