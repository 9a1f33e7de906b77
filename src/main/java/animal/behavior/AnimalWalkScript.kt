/*
 * Drives an animal actor along its level route through queued commands: it enters from beyond the
 * viewport, walks ahead, wanders toward gates inside a ChillScript, and then leaves or turns
 * around. Positions come from the route (LevelInfo) and from the skeleton actor's viewport bounds.
 * Movement is queued as an AnimationEvent followed by a MoveTask, so the named clip plays while
 * the tween runs. The bench level has its own slope entry and exit paths between z 1150 and 1400
 * and at route.z + 300. The nested scripts and activities read the outer script's actor, route and
 * direction, and subclasses narrow behaviour through canMove and createGateTarget.
 */
package animal.behavior

import app.command.ActionTask
import app.command.AnimationEvent
import app.command.EndEvent
import app.command.MoveTask
import app.scene.ActivityResult
import app.scene.ScriptSpineActor
import app.scene.ScriptTargetBase
import app.scene.WalkTarget
import app.spine.actor.SpineLandscapeActor
import app.spine.actor.TrackOptions
import rs.core.task.AsyncTask
import app.village.cat.CatScript
import geometry.LineIntersection
import level.LevelInfo
import level.LevelInfo.LevelId
import logging.Log
import math.Vector2
import math.Vector3
import util.DirectionUtils
import kotlin.math.abs
import kotlin.random.Random
import geom.Range

public abstract class AnimalWalkScript(id: String) : ScriptSpineActor(id) {
    public fun setPose(pose: AnimalState) {
        enqueueCommand(animal.poseActivity(pose))
    }

    /**
     * Enters aiming 200 units short of the route start for the current direction, then a callback
     * walks the remaining 200 units. Example: facing RIGHT with startX 600, moveToward targets x
     * 400 and walkAhead adds the last 200 from wherever the actor stands.
     */
    public fun approachTarget() {
        val targetPos = WalkTarget(route.startX(actorDirection), route.z)
        moveToward(targetPos.x - DirectionUtils.sign(actorDirection) * 200f, route.z)
        enqueueCallback { walkAhead(it) }
    }

    /**
     * The default supplies no target, so spineTarget stays null unless a subclass overrides this.
     */
    protected open fun createGateTarget(): ScriptTargetBase? {
        return null
    }

    /**
     * Records the child as the animal's current script while it runs, and clears that reference
     * when the completion callback fires.
     */
    protected fun queueScript(script: ScriptSpineActor) {
        animal.script = script
        add(script) { animal.script = null }
    }

    /**
     * Places the actor just outside the viewport on the side it enters from, half its width
     * further out, at targetZ. Nothing is queued when the target already lies behind that spawn
     * point, or when the spawn x is inside the route's minX..maxX; in that case only the placement
     * happens.
     */
    protected open fun moveToward(targetX: Float, targetZ: Float) {
        // On the bench, direction LEFT enters by the slope at the viewport edge instead of along the
        // base line.
        if (zone === LevelId.BENCH && actorDirection == DirectionUtils.LEFT) {
            runToEdge()
            return
        }
        val entrySide = DirectionUtils.opposite(actorDirection)
        actor.worldZ = targetZ
        actor.worldX = skeletonActor.getViewportSideWorldX(entrySide) - DirectionUtils.sign(actorDirection) * actor.width / 2f
        // A negative product means the target lies behind the spawn point along the facing
        // direction.
        if ((targetX - actor.worldX) * DirectionUtils.sign(actorDirection) < 0f) {
            return
        }
        if (actor.worldX < route.minX || actor.worldX > route.maxX) {
            // Guarantees at least 100 units of run. Example: facing RIGHT with targetX 500 and
            // spawn x 450, the gap is 50, which is under 100, so the actor is moved back to x 400.
            if ((targetX - actor.worldX) * DirectionUtils.sign(actorDirection) < 100f) {
                actor.worldX = targetX - DirectionUtils.sign(actorDirection) * 100f
            }
            enqueueCommand(AnimationEvent("run"))
            val tween = MoveTask(Vector2(targetX, targetZ))
            tween.setSnap(true)
            tween.setFlip(true)
            enqueueCommand(tween)
        }
    }

    /**
     * Acts only when the actor is strictly within 20 units of the road level's z; it then drops
     * the current and queued commands and replaces them with the run-then-walk sequence.
     */
    protected fun finishIfAligned() {
        val z = landscapeContext.stageHelper.findLevel(LevelId.ROAD).z
        if (actor.worldZ > z - 20f && actor.worldZ < z + 20f) {
            scriptController.currentCommand.cancel()
            scriptController.clear()
            if (this is CatScript) {
                animal.setPoseState(AnimalState.STAND)
            }
            queueRunWalk()
        }
    }

    protected fun queueRunWalk() {
        // Both tween targets are computed now from the current x, so the walk leg ends 300 units
        // past the run leg, 25 units deeper in z. Example: facing RIGHT at x 1000, z 500, the
        // actor runs to (1100, 525) and then walks to (1400, 525).
        val z = actor.worldZ + 25f
        enqueueCommand(AnimationEvent("run"))
        val tween = MoveTask(Vector2(actor.worldX + DirectionUtils.sign(actor.direction) * 100f, z))
        tween.setSnap(true)
        enqueueCommand(tween)
        enqueueCommand(AnimationEvent("walk"))
        val tween2 = MoveTask(Vector2(actor.worldX + DirectionUtils.sign(actor.direction) * 400f, z))
        tween2.setSnap(true)
        tween2.setInstant(true)
        enqueueCommand(tween2)
    }

    protected fun engageGate() {
        // half of the time, chill towards a random reachable gate
        if (Random.nextFloat() < 0.5f) {
            val gate = findTargetGate()
            // With no reachable gate, the call falls through to the fixed route end below.
            if (gate != null) {
                add(ChillScript(GateWalk(gate)))
                return
            }
        }
        // otherwise chill towards the route point in the current direction
        val activity = FixedGate(route.endX(actorDirection))
        add(ChillScript(activity))
        // Only the fixed-gate branch queues this follow-up; the gate branch returns without one.
        enqueueCallback {
            // mostly leave the scene, otherwise turn around
            if (Random.nextFloat() < 0.7f) {
                add(ExitScript())
            } else {
                enqueueCommand(TurnActivity(DirectionUtils.opposite(actorDirection)))
            }
        }
    }

    /**
     * Builds the bench slope entry for an animal facing LEFT: it enters from the right side of the
     * viewport, moves from depth 1400 to (boundMax - 450, 1150) and switches to walking there.
     * Nothing is placed or queued when the off-viewport x at z 1150 does not exceed boundMax -
     * 450.
     */
    private fun runToEdge() {
        val boundMax = skeletonActor.getViewportWorldXRange().max
        val x = boundMax - 450f
        val entrySide = DirectionUtils.opposite(actorDirection)
        val offViewportWorldXReversed = skeletonActor.getOffViewportWorldX(entrySide, 1150f)
        if (offViewportWorldXReversed > x) {

            enqueueCommand(AnimationEvent("run"))

            val slopeStartXReversed = skeletonActor.getOffViewportWorldX(entrySide, 1400f)
            // If the off-viewport point at z 1400 is still inside the viewport, the actor is
            // placed at the point LineIntersection.intersect returns. Otherwise it starts off
            // screen at z 1400 and first moves to boundMax at that depth.
            if (slopeStartXReversed < boundMax) {
                val intersection = LineIntersection.intersect(1150f, x, boundMax, 1400f, offViewportWorldXReversed, slopeStartXReversed)
                        ?: throw IllegalStateException("these lines must intersect")
                actor.worldX = intersection.first
                actor.worldZ = intersection.second
            } else {
                actor.worldX = skeletonActor.getOffViewportWorldX(entrySide, 1400f)
                actor.worldZ = 1400f
                enqueueCommand(MoveTask(Vector2(boundMax, 1400f)))
            }
            enqueueCommand(MoveTask(Vector2(x, 1150f)))
            enqueueCommand(AnimationEvent("walk"))

        }
    }

    private fun walkAhead(task: AsyncTask) {
        insertCommand(AnimationEvent("walk"))
        val tween = MoveTask(Vector2(actor.worldX + DirectionUtils.sign(actorDirection) * 200f, actor.worldZ))
        tween.setSnap(true)
        insertCommand(tween)
    }

    /**
     * Maps each valid port to a reachable gate. Gates whose target x lies behind the actor are
     * skipped; a gate exactly level with the actor is kept. A slot counts only if it matches the
     * animal's direction and canMove allows the move from the current zone to that port's level.
     * When two gates share a port, the later gate replaces the value but the key keeps its first
     * insertion position.
     */
    private fun collectGates(): MutableMap<Int, WalkTarget> {
        val gateMap = LinkedHashMap<Int, WalkTarget>()
        for (gate in route.gates) {
            // if the gate would require a turn, skip
            val x = WalkTarget.computeTargetX(this, gate) - actor.worldX
            val dir = DirectionUtils.sign(actor.direction)
            if (dir * x < 0f) continue
            // may be multiple slots port
            for (slot in gate.slots) {
                val port = slot.port
                if (!DirectionUtils.isValid(port)) continue
                if (slot.matches(animal.direction) && canMove(zone, zone.getLevel(port))) {
                    gateMap.put(port, gate)
                }
            }
        }
        return gateMap
    }

    /**
     * The default allows every move; subclasses can veto ports inside collectGates.
     */
    public open fun canMove(from: LevelId, to: LevelId): Boolean {
        return true
    }

    public val animal: Animal
        get() = skeletonActor as Animal

    public val route: LevelInfo
        get() = animal.levelInfo()

    public val zone: LevelId
        get() = animal.levelId

    /**
     * Null on an undefined level; otherwise whatever createGateTarget supplies.
     */
    public val spineTarget: ScriptTargetBase?
        get() {
            return if (zone === LevelId.UNDEF) {
                null
            } else {
                createGateTarget()
            }
        }

    public fun findTargetGate(): WalkTarget? {
        val gateMap = collectGates()
        if (gateMap.isEmpty()) {
            return null
        }
        // Picks a port uniformly, not a gate, so a gate reachable through two ports is twice as
        // likely as one with a single port.
        val port = gateMap.keys.elementAt(Random.nextInt(gateMap.size))
        return gateMap.getValue(port)
    }

    override fun getMoveAnimations(): Set<String> {
        // The clips that bridge walk and run count as movement animations too.
        return super.getMoveAnimations() + setOf("run/walk_run", "run/run_walk")
    }

    override fun getTransitionAnims(cur: String, next: String): Array<String>? {
        // A walk clip leaves the when and reaches the check below, which gives run/walk_run before
        // a run clip. A run clip gives run/run_walk before a walk clip, and every other pair
        // defers to the base class.
        when (cur) {
            "walk/0", "walk/default" -> {
            }
            "run/0", "run/default" -> {
                return if (next != "walk/0" && next != "walk/default") super.getTransitionAnims(cur, next)
                else arrayOf("run/run_walk")
            }
            else -> {
                return super.getTransitionAnims(cur, next)
            }
        }
        if (next != "run/default" && next != "run/0") return super.getTransitionAnims(cur, next)
        return arrayOf("run/walk_run")
    }

    override fun getTurnAnimations(cur: String, next: String): Array<String>? {
        val curAngle = getAngleByAnimation(cur)
        val nextAngle = getAngleByAnimation(next)
        // An angle of 0 on either side always forces the turn animation. Otherwise a turn is only
        // played when the angles differ by 90 or more.
        return if (curAngle != 0 && nextAngle != 0 && abs(curAngle - nextAngle) < 90) {
            null
        } else {
            arrayOf(skeletonActor.baseAnimationName + "/" + "turn")
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Turn clips and walk/transition clips switch with no blend; for instance walk/turn gives
        // turn after the slash, so the result is 0.
        if (cur.substringAfter("/").contains("turn")) return 0f
        if (cur.startsWith("walk/transition/")) return 0f
        return super.getTransitionDuration(cur, next)
    }

    /**
     * Walk target placed at the gate's resolved world point; the first two components of that
     * point are used as x and z.
     */
    public inner class GateWalk(private val gate: WalkTarget) : ScriptTargetBase() {

        init {
            val pos = gate.resolveWorldPoint(this@AnimalWalkScript)
            this.x = pos.data[0]
            this.z = pos.data[1]
        }

        /**
         * first() throws NoSuchElementException when the gate has no slots.
         */
        override fun createTask(spineActor: SpineLandscapeActor): AsyncTask {
            // the gate's first slot decides the port
            val port = gate.slots.first().port
            // Port UP from the backyard is rejected, and the animal name is logged before the
            // exception is thrown.
            if (port == DirectionUtils.UP && animal.levelId.id == LevelId.BACKYARD.id) {
                Log.putValue("animal.name", animal.name)
                throw IllegalStateException("up from backyard")
            }
            return TransitionActivity(port)
        }
    }

    /**
     * Turns the actor to the opposite horizontal direction by playing a one-shot turn clip on
     * track 0, then restarts horizontal motion in the new direction.
     */
    public inner class TurnActivity(private val targetDirection: Int) : ActionTask() {
        override val animationName: String
        /**
         * Chooses turn_in_place over turn. It is only read in start, so setInPlace must be called
         * before start to take effect, and getName keeps reporting the turn(...) name either way.
         */
        private var inPlace = false

        override fun getName(): String = animationName

        init {
            animationName = "turn(" + DirectionUtils.suffix(targetDirection) + ")"
            // Only directions LEFT and RIGHT are accepted. The animation name is built from the suffix
            // before this check runs.
            require(targetDirection in listOf(DirectionUtils.LEFT, DirectionUtils.RIGHT))
        }

        private val animationSuffix: String
            get() = if (inPlace) "turn_in_place" else "turn"

        override fun update(elapsed: Float) {
            // Eases velocity toward zero at rate 4 while the clip plays.
            motion.approach(Vector3(0f), 4f, elapsed)
            // Throws IllegalStateException if track 0 has no entry.
            val entry = checkNotNull(skeletonActor.trackEntries[0])
            if (entry.isComplete) {
                actorDirection = DirectionUtils.opposite(actorDirection)
                val velocity = motion.velocity
                velocity.data[0] = 0f
                velocity.data[1] = 0f
                velocity.data[2] = 0f
                // Velocity is cleared, then only x is set to speed times the new facing sign
                // divided by speedScale; while walking it is further scaled by speedMultiplier.
                // Example: speed 100, speedScale 2 and facing LEFT give -50.
                velocity.data[0] = speed * DirectionUtils.sign(actorDirection) / motion.speedScale
                if (skeletonActor.baseAnimationName == "walk") {
                    velocity.data[0] *= skeletonActor.speedMultiplier
                }
                finish()
            }
        }

        override fun start() {
            actor.isVisible = true
            // When the actor already faces the target direction, the activity finishes at once
            // without playing a clip.
            if (targetDirection == actorDirection) {
                finish()
                return
            }
            var animation = skeletonActor.baseAnimationName + "/" + animationSuffix
            // startWalkAnimation can change the base animation name, so the clip name is rebuilt
            // after it.
            if (spineObject.state.hasAnimation(animation)) {
                startWalkAnimation()
                animation = skeletonActor.baseAnimationName + "/" + animationSuffix
            }
            task.setAnimation(0, TrackOptions(animation, false))
        }

        fun setInPlace(value: Boolean) {
            inPlace = value
        }
    }

    /**
     * Walks the animal out of the scene and ends with EndEvent; while it runs, checkActivity
     * rejects every activity.
     */
    public inner class ExitScript : ScriptSpineActor("exit") {

        /**
         * Walks to the route's right end at route.z, then toward the off-viewport point 300 units
         * deeper. If that deeper off-viewport x is still left of boundMax, the path goes through
         * the intersection point. Otherwise it goes via (boundMax, exitZ) and then off screen.
         */
        private fun walkOffBench() {
            val x = this@AnimalWalkScript.route.endX(DirectionUtils.RIGHT)
            val z = this@AnimalWalkScript.route.z
            enqueueCommand(AnimationEvent("walk"))
            enqueueCommand(MoveTask(Vector2(x, z)))
            val entrySlopeStartXReversed = this@AnimalWalkScript.skeletonActor.getOffViewportWorldX(this@AnimalWalkScript.actorDirection, z)
            val boundMax = skeletonActor.getViewportWorldXRange().max
            val exitZ = this@AnimalWalkScript.route.z + 300f
            val offViewportWorldXReversed = this@AnimalWalkScript.skeletonActor.getOffViewportWorldX(this@AnimalWalkScript.actorDirection, exitZ)
            if (offViewportWorldXReversed < boundMax) {
                val intersection = LineIntersection.intersect(z, x, boundMax, exitZ, entrySlopeStartXReversed, offViewportWorldXReversed)
                        ?: throw IllegalStateException("these lines must intersect")
                enqueueCommand(MoveTask(Vector2(intersection.first, intersection.second)))
            } else {
                enqueueCommand(MoveTask(Vector2(boundMax, exitZ)))

                val exitX = this@AnimalWalkScript.skeletonActor.getOffViewportWorldX(this@AnimalWalkScript.actorDirection, exitZ)
                enqueueCommand(MoveTask(Vector2(exitX, exitZ)))

            }
            enqueueCommand(EndEvent())
        }

        // Once off screen the animal has left the scene, so the script it was running ends too.
        override fun doFinish() {
            super.doFinish()
            val root = actor.currentScript
            // Skipped when this script was cancelled, when there is no root, when this script is
            // the root, or when the root has already finished.
            if (!isCancelled && root != null && root !== this && !root.isFinished) root.finish()
        }

        override fun checkActivity(activityId: String): ActivityResult {
            return ActivityResult.REJECT
        }

        override fun onStart() {
            // On the bench, direction RIGHT leaves by the slope: first to endX(RIGHT), then off screen
            // at a z 300 units deeper.
            if (actorDirection == DirectionUtils.RIGHT && this@AnimalWalkScript.zone === LevelId.BENCH) {
                walkOffBench()
                return
            }
            // Deferred so that positions are read when this callback runs, not when the script
            // starts.
            enqueueCallback {
                val sign = DirectionUtils.sign(actorDirection)
                val range = Range(this@AnimalWalkScript.route.minX, this@AnimalWalkScript.route.maxX)
                val edgeX = if (actorDirection == DirectionUtils.LEFT) range.min else range.max
                var offViewportX = skeletonActor.getOffViewportWorldX(actorDirection)
                val worldX = actor.worldX
                val worldZ = actor.worldZ
                // run to the range edge first when the exit lies beyond it
                if ((offViewportX - edgeX) * sign > 0f) {
                    if (sign * (edgeX - worldX) > 0f) {
                        insertCommand(MoveTask(Vector2(edgeX, worldZ)))
                    }
                    insertCommand(AnimationEvent("run"))
                }
                insertCallback {
                    // Read again here so the exit point reflects the viewport at that moment, not
                    // when the outer callback ran.
                    offViewportX = skeletonActor.getOffViewportWorldX(actorDirection)
                    insertCommand(MoveTask(Vector2(offViewportX, worldZ)))
                }
                enqueueCommand(EndEvent())
            }
        }
    }

    /**
     * Target at a fixed x that keeps the actor's z as it is when this object is constructed.
     */
    public inner class FixedGate(gateX: Float) : WalkTarget() {
        init {
            x = gateX
            z = actor.worldZ
        }
    }

    public companion object
}
