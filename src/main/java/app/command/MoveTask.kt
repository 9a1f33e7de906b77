package app.command

import app.scene.ScriptSpineActor
import math.Vector2
import math.Vector3
import util.DirectionUtils
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Walks the actor in a straight line to a navigation node (MOVE), to the node plus an offset
 * (MOVE_OFFSET stops close by, MOVE_OFFSET_EXACT ends exactly on it) or to a point set with setTarget.
 */
open class MoveTask(private val nodeId: Int, private val mode: MoveMode = MoveMode.MOVE) : ActionTask() {

    private var offset = Vector2(0f)
    private var target: Vector2? = null
    private var goal = Vector2(0f)
    private var snap = false
    private var instant = false
    private var flip = false
    private var enabled = true

    /** Walks to a ground point (x, z) instead of a node. */
    constructor(point: Vector2) : this(-1) {
        setTarget(point)
    }

    fun setOffset(offset: Vector2) {
        this.offset = offset
    }

    fun setOffset(x: Float) = setOffset(Vector2(x, 0f))

    /** The point to walk to; for an offset move it is taken relative to the node, as its offset. */
    fun setTarget(target: Vector2) {
        // Only MOVE keeps an absolute target. The offset modes take the point as the offset from
        // the node.
        if (mode == MoveMode.MOVE) this.target = target else offset = target
    }

    /** Ends exactly on the target whatever the mode. */
    fun setSnap(snap: Boolean) {
        this.snap = snap
    }

    /** Puts the actor on the target at once instead of walking there. */
    fun setInstant(instant: Boolean) {
        this.instant = instant
    }

    /** A flipped move keeps the actor's facing: the caller has already faced it the way it goes. */
    fun setFlip(flip: Boolean) {
        this.flip = flip
    }

    /** A disabled move leaves the actor where it stands: it ends at once. */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /** The x of the point to walk to, given apart from the point, in whole units. */
    fun setTargetX(x: Int) {
        // Does nothing unless an absolute target was set.
        target?.x = x.toFloat()
    }

    override fun getName(): String = "move($nodeId)"

    override fun getType() = MoveTask::class

    fun getTargetPosition(script: ScriptSpineActor): Vector2 {
        // A new vector, so later changes to the target do not move this goal.
        target?.let { return Vector2(it.data[0], it.data[1]) }
        val p = script.navigation.getNode(nodeId).getPosition()
        if (mode == MoveMode.MOVE) return p
        return Vector2(p.data[0] + offset.data[0], p.data[1] + offset.data[1])
    }

    override fun onStart() {
        // A disabled move touches neither position nor animation.
        if (!enabled) return finish()
        val s = getScript()
        goal = getTargetPosition(s)
        val dx = goal.data[0] - s.actor.worldX
        // Within ARRIVED (2 units), or when instant, the actor is placed at once and no walk clip
        // plays.
        if (instant || distanceLeft(s) < ARRIVED) {
            arrive(s)
            return
        }
        // Turns only when the x gap is over 2, so a mostly z move keeps its facing.
        if (!flip && abs(dx) > ARRIVED) s.actorDirection = DirectionUtils.fromSign(dx)
        val walk = s.getTurnAnimationName(0f, true)
        // A walk already playing (from the previous leg) goes on without a restart.
        if (s.spineObject.getState().getCurrent(0)?.getAnimationName() != walk) s.task.setAnimation(0, walk, true)
    }

    override fun update(dt: Float) {
        val s = getScript()
        val left = distanceLeft(s)
        val pace = pace(s)
        val speed = pace * s.motion.speedScale * s.timeScale
        // Ends when this frame's step would reach the goal. For example, at pace 100, scales 1 and
        // dt 0.016, that is within 1.6 units.
        if (s.stopped || left <= speed * dt || left < ARRIVED) {
            arrive(s)
            return
        }
        // Unit direction times pace. Motion eases toward this velocity at its acceleration instead
        // of jumping to it.
        val dx = (goal.data[0] - s.actor.worldX) / left
        val dz = (goal.data[1] - s.actor.worldZ) / left
        s.motion.approach(Vector3(dx * pace, 0f, dz * pace), s.motion.acceleration, dt)
    }

    /** The script's speed as the actor's speed function and multiplier shape it for the clip now playing. */
    private fun pace(s: ScriptSpineActor): Float =
        s.skeletonActor.getSpeed(s.speed).let { if (it.isNaN()) s.speed * s.skeletonActor.speedMultiplier else it }

    private fun distanceLeft(s: ScriptSpineActor): Float {
        val dx = goal.data[0] - s.actor.worldX
        val dz = goal.data[1] - s.actor.worldZ
        return sqrt(dx * dx + dz * dz)
    }

    private fun arrive(s: ScriptSpineActor) {
        // MOVE_OFFSET stops where it is unless within 2 units. Every other mode, and snap or
        // instant, lands exactly on the goal.
        if (snap || instant || mode != MoveMode.MOVE_OFFSET || distanceLeft(s) < ARRIVED) {
            s.actor.worldX = goal.data[0]
            s.actor.worldZ = goal.data[1]
        }
        // Speed is zeroed so the next command does not inherit the walk.
        s.motion.stop()
        finish()
    }

    enum class MoveMode { MOVE, MOVE_OFFSET, MOVE_OFFSET_EXACT }

    companion object {
        private const val ARRIVED = 2f
    }
}
