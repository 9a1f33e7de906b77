/*
 * Drives a spine skeleton actor in the landscape by filling a command queue with animations,
 * delays, callbacks and child scripts. On each tick the root script advances that queue,
 * integrates camera-controller motion, refreshes sound, samples an optional debug trace and checks
 * approach distances. doRun must come before anything that uses navigation: it binds navigation
 * and subscribes to the actor's direction changes, and doFinish undoes that subscription and
 * clears track listeners, the running two-actor action and approaches. Animation helpers pick
 * transition, turn and time-scale choices from clip names, checking the spine state for which
 * clips exist. Activity checks and head-animation permission ask parent scripts first, and
 * getApproachTime reads the root script's queue.
 */
package app.scene

import app.command.ActionTask
import app.command.AddScriptCommand
import app.command.CallbackCommand
import app.command.DelayCommand
import app.command.EndEvent
import app.command.MoveTask
import app.command.PlayAnimationBlendlessCommand
import app.command.PlayAnimationCommand
import time.Clock
import common.DefaultConfig
import app.dog.TwoActorScript
import app.event.EventDispatcher
import app.landscape.LandscapeView
import logging.Log
import math.Color
import math.MathHelper
import math.Vector2
import math.Vector3
import app.navigation.Navigation
import app.spine.actor.SpineLandscapeActor
import app.spine.actor.TrackOptions
import rs.core.task.AsyncTask
import util.NameHash
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Polyline
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Base class for scripts driving a spine actor
 */
abstract class ScriptSpineActor(id: String) : ActorScript(null) {

    /**
     * Identifies the script in the run and finish log lines.
     */
    val scriptId: String = id

    /**
     * Proximity watches checked on every tick by updateApproaches and emptied in doFinish.
     */
    private val approaches = ArrayList<ApproachData>()

    /**
     * Holds at most 30 recent world positions for the debug trace, sampled no more often than
     * every 200 ms.
     */
    private val tracePoints = ArrayList<Vector2>()
    /**
     * Milliseconds added up since the last trace sample; reset to 0 when a sample is taken.
     */
    private var frameTimer = 0L

    /**
     * Bit set read by hasFlag, which is true when any bit of the argument is set: with flags
     * 0b0110, hasFlag(0b0010) is true and hasFlag(0b1001) is false.
     */
    var flags = 0

    private val landscapeConfig by lazy { landscape.getModel().getConfig() }
    /**
     * Casts on every read, so it throws ClassCastException if the actor is not a
     * SpineLandscapeActor.
     */
    val skeletonActor: SpineLandscapeActor
        get() {
            return actor as SpineLandscapeActor
        }

    /**
     * Read once when the script is built from the global time speed, so later speed changes do not
     * reach it; it scales the divisor in getApproachTime.
     */
    open val timeScale: Float = DefaultConfig.time.getSpeed()
    protected val defaultScale = 1f

    /**
     * Resolved on first use, so the landscape must exist by then; the trace and approach lookups
     * search its children by name hash.
     */
    val container: Container by lazy { landscapeContext.getContainer() }
    val landscape: LandscapeView
        get() = skeletonActor.landscapeView

    open fun getDefaultSpeed(): Float {
        return 0f
    }

    /**
     * Assigned in doRun; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var navigation: Navigation
        protected set

    fun hasFlag(flag: Int): Boolean {
        return (flag and flags) != 0
    }

    /**
     * Only a script with no parent advances its own queue in doTick.
     */
    val scriptController: CommandQueue by lazy { CommandQueue(this) }
    /**
     * Integrated every tick with dt in seconds; its velocity feeds getApproachTime.
     */
    val motion: CameraController by lazy { CameraController(this) }
    /**
     * Set by stop() and not cleared anywhere in this class.
     */
    var stopped = false

    /**
     * Installed by injectAi and cleared by extractAi; while it is non-null, doTick calls update()
     * every tick.
     */
    var aiFunction: ((ScriptSpineActor) -> Unit)? = null
        private set
    var blocked = false

    /** The queue may refill itself (AI function or reset) only while the script runs. */
    val isAiEnabled: Boolean
        get() = isRunning

    /**
     * Stops the script: a move it makes ends at once on its point (as a stopped walk to a target,
     * GoToTargetActivity.placeAtTarget, places the actor), and its actor is stopped, so the script ends
     * once the script it runs now has ended (doChildFinish).
     */
    fun stop() {
        stopped = true
        actor.stop()
    }

    /** Runs every frame while a two-actor scene plays the script (its think step is the scene's). */
    protected open fun update() {
    }

    /** TwoActorScript restarts the current command of a restartable script when the pair ends. */
    var restartable = true

    /** Called when the command queue runs dry and no AI function refills it. */
    open fun reset() {
        onResetHook()
    }

    /** Queues the script's next round of commands. */
    protected open fun onResetHook() {
    }

    /**
     * Needs navigation, so it only works after doRun.
     */
    fun currentNodeId(): Int = navigation.findNearest(worldPos)

    /** The child script running now (started by add), if any. */
    val currentActivity: AsyncTask?
        get() = children.lastOrNull()

    /** Whether the actor may lay a head animation over the base clip; a parent script has the last word. */
    open fun canPlayHeadAnimation(baseAnim: String): Boolean =
        !transitioning && (parent as? ScriptSpineActor)?.canPlayHeadAnimation(baseAnim) ?: true

    /** How a finished script eases the villager's needs: the milliseconds of scene time it ran, given back. */
    open fun moodEffect(): Float = -elapsedTime * 1000f

    /**
     * Registered in doRun and removed in doFinish; it writes the actor's direction back through
     * the actorDirection setter and passes true to the hook.
     */
    private fun onActorDirectionChange() {
        actorDirection = actor.direction
        onDirectionUpdated(true)
    }

    open fun onDirectionUpdated(direction: Boolean) {
    }

    /**
     * Its bound is refreshed on every tick.
     */
    val soundPlayer by lazy { VillageSoundPlayer(this) }
    /**
     * Used by playTransition to set and queue clips on track 0.
     */
    open val task: SpineAnimations by lazy { SpineAnimations(this) }
    /**
     * Accumulates scene seconds, computed as delta in ms divided by 1000 and multiplied by the
     * global time speed: a 16 ms tick at speed 2 adds 0.032.
     */
    var elapsedTime = 0f
        private set

    val visitedStates = mutableSetOf<Any>()

    /**
     * Replaced by the walk or run speed in startWalkAnimation and startRunAnimation.
     */
    open var speed = 100f

    /**
     * Each tick, a pair whose first entry is the current track-0 entry copies that entry's track
     * time onto its second entry; the list is emptied on every state change.
     */
    val trackedEntries = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

    var verbose = false
        protected set

    /**
     * Seeded with the current time plus this object's hash code, so scripts created in the same
     * instant still get different seeds.
     */
    protected val random by lazy { Random(Clock.now() + hashCode()) }

    /**
     * Subtracted from the actor's x and z in worldPos.
     */
    var offset = Vector2(0f)
        private set

    /**
     * A navigation subset built from a fixed id list on first use; it needs navigation to be set.
     */
    private val walkableRegion by lazy {
        navigation.subset(listOf(9, 34, 2, 3))
    }

    /**
     * Builds a new vector on each read, so callers may change it without moving the actor.
     */
    val worldPos: Vector2
        get() = Vector2(actor.worldX, actor.worldZ).sub(offset)

    /**
     * Assigning a value starts it at once, and null only clears the field; doFinish finishes the
     * action if it is still running.
     */
    protected var currentAction: TwoActorScript? = null
        set(value) {
            field = value
            value?.start()
        }

    /**
     * The base version ignores the flag and clip name and runs the lambda immediately.
     */
    open fun runThen(performAction: Boolean, nextAnim: String, lambda: () -> Unit) {
        lambda()
    }

    /**
     * Clearing trackedEntries stops time syncs left over from the previous state.
     */
    open fun onStateChanged(command: ActionTask) {
        if (DefaultConfig.debug && (this.verbose || skeletonActor.isLoggingEnabled())) {
            p("===" + this.actor.name + ".setState \"" + command.getName() + "\"")
        }
        trackedEntries.clear()
    }

    /**
     * Returning null means the clip switch goes straight to the next clip.
     */
    protected open fun getTransitionAnims(cur: String, next: String): Array<String>? {
        return null
    }

    /**
     * While true, getTransitionDuration returns 0 and canPlayHeadAnimation returns false.
     */
    protected var transitioning = false

    /**
     * Always passes addResults as true, so real transition clips are chained whenever the first
     * one exists.
     */
    open fun runTransitionAnimations(cur: String, next: String, performAction: Boolean, trackTime: Float = Float.NaN, onFinish: ((Boolean) -> Unit) = {}): SpineTrackEntry = playTransition(cur, next, performAction, true, trackTime, onFinish)

    /**
     * The listener of the current track-0 entry is removed first, so its callbacks do not fire for
     * the clip being replaced.
     */
    protected fun playTransition(cur: String, next: String, performAction: Boolean, addResults: Boolean, trackTime: Float, onFinish: ((Boolean) -> Unit)): SpineTrackEntry {
        val transitionAnims = getTransitionAnims(cur, next)

        val entry: SpineTrackEntry
        val currentEntry = this.skeletonActor.getTrackEntries()[0]
        if (currentEntry != null) {
            currentEntry.removeListener()
        }
        var clipStartTime = trackTime
        // Takes the direct path when addResults is false, when no transitions are defined, or when
        // the first transition clip is missing: with transitions ["a","b"] and no clip "a", next
        // is set directly.
        if (!addResults || transitionAnims == null || !this.spineObject.getState().hasAnimation(transitionAnims[0])) {
            if (transitionAnims != null) {
                // playing fake transition
                onFinish(!addResults)
            }
            // transitioning stays true only during this setAnimation call and only when addResults
            // is false; it is always false again afterwards.
            transitioning = !addResults
            entry = this.task.setAnimation(0, TrackOptions(next, performAction, false, false, 0f, clipStartTime))

            transitioning = false
        }
        else {
            // With transitions [t1, t2], t1 replaces the track starting at trackTime, then t2 and
            // next are appended starting at 0.04, and onFinish receives true.
            var add = false
            for (t in transitionAnims) {
                this.task.setAnimation(0, TrackOptions(t, false, add, false, 0f, clipStartTime))
                clipStartTime = 0.04f
                add = true
            }
            entry = this.task.setAnimation(0, TrackOptions(next, performAction, add, false, 0f, clipStartTime))
            onFinish(true)
        }
        return entry
    }

    /**
     * Returns 0 while transitioning, from an empty clip, from a flip variant of the base clip, or
     * between two rotation clips, and 0.25 otherwise: with base "walk", cur "walk/x_flip_1" gives
     * 0.
     */
    open fun getTransitionDuration(cur: String, next: String): Float {
        if (transitioning)
            return 0f
        if (cur == "")
            return 0f
        val base = skeletonActor.getBaseAnimationName()
        if (cur.startsWith("$base/") && cur.contains("_flip_"))
            return 0f
        if (cur.startsWith("rotation/") && next.startsWith("rotation/"))
            return 0f
        return 0.25f
    }

    /**
     * Reads and writes the skeleton actor's direction.
     */
    var actorDirection: Int
        get() = skeletonActor.direction
        set(value) {
            skeletonActor.direction = value
        }

    /**
     * Appends to the end of the queue, unlike insertCommand.
     */
    fun addPlayAnimation(name: String, loop: Boolean = false, forceAnimation: Boolean = false) {
        scriptController.addCommand(PlayAnimationCommand(name, loop, forceAnimation))
    }

    fun addPlayAnimationBlendless(name: String, loop: Boolean = false, forceAnimation: Boolean = false) {
        scriptController.addCommand(PlayAnimationBlendlessCommand(name, loop, forceAnimation))
    }

    /**
     * Turn sprite by animation
     */
    open fun getTurnAnimations(cur: String, next: String): Array<String>? {
        // Gives the base turn clip only when both names are move clips: "walk/stop" to "stand"
        // gives [base + "/turn"], while "sit" to "stand" gives null.
        return if (getMoveAnimations().contains(cur) && getMoveAnimations().contains(next)) arrayOf<String>(skeletonActor.getBaseAnimationName() + "/turn") else null
    }

    protected open fun getMoveAnimations(): Set<String> {
        // The union holds both sets; "stand" and "rotation/0" appear in each.
        return animationNamesFor("walk") + animationNamesFor("run")
    }

    private fun animationNamesFor(base: String): Set<String> {
        return setOf(
            "$base/turn", "$base/start", "$base/stop", "$base/end", "$base/finish", "$base/stay",
            "stand", "$base/default", "$base/0", "rotation/0"
        )
    }

    open fun onDirectionChanged(direction: Int) {

    }

    // picks a turn animation for the angle, falling back to the base animation variants
    open fun getTurnAnimationName(angle: Float, start: Boolean): String {
        // Start turns under 20 degrees of absolute angle get no name; 30 gives base/45 and 70
        // gives base/90. Finishing turns use from_45 and from_90 the same way. A missing or
        // unknown name falls back to base/0, then base/base, then base/default, then walk/0.
        var name: String? = null
        if (start) {
            if (!(abs(angle) < 20f)) {
                if (abs(angle) < 60f) {
                    name = skeletonActor.getBaseAnimationName() + "/45"
                } else {
                    name = skeletonActor.getBaseAnimationName() + "/90"
                }
            }
        } else if (!(abs(angle) < 20f)) {
            if (abs(angle) < 60f) {
                name = skeletonActor.getBaseAnimationName() + "/from_45"
            } else {
                name = skeletonActor.getBaseAnimationName() + "/from_90"
            }
        }
        if (name == null || !spineObject.getState().hasAnimation(name)) {
            if (spineObject.getState().hasAnimation(skeletonActor.getBaseAnimationName() + "/0")) {
                name = skeletonActor.getBaseAnimationName() + "/0"
            } else if (spineObject.getState().hasAnimation(skeletonActor.getBaseAnimationName() + "/" + skeletonActor.getBaseAnimationName())) {
                name = skeletonActor.getBaseAnimationName() + "/" + skeletonActor.getBaseAnimationName()
            } else if (spineObject.getState().hasAnimation(skeletonActor.getBaseAnimationName() + "/default")) {
                name = skeletonActor.getBaseAnimationName() + "/default"
            } else {
                name = "walk/0"
            }
        }
        // A missing final name is logged but still returned.
        if (!spineObject.getState().hasAnimation(name)) {
            severe("=== " + actor.name + ": can't find \"" + name + "\". Animation can look weird")
        }
        return name
    }

    /**
     * A walk clip on track 0 uses the actor's walk time scale, a rotation clip on any track uses
     * defaultScale, and every other clip uses 1.
     */
    open fun getAnimationTimeScale(track: Int, name: String): Float {
        return if (name.startsWith("walk/") && track == 0) skeletonActor.getWalkTimeScale()
        else if (name.startsWith("rotation/")) defaultScale else 1f
    }

    /**
     * True only while this script's queue state is a MoveTask and the base clip is run.
     */
    fun isRunning(): Boolean {
        return scriptController.stateType == MoveTask::class && skeletonActor.getBaseAnimationName() == "run"
    }

    /**
     * Follows parent links up to the top; throws ClassCastException if a parent is not a
     * ScriptSpineActor.
     */
    private fun findRootScript(): ScriptSpineActor {
        var script = this
        while (script.parent != null) {
            script = script.parent as ScriptSpineActor
        }
        return script
    }

    /**
     * Estimates the time to the move target as distance divided by (diagonal speed × timeScale ×
     * speed). When the velocity is zero, half the animation speed is used, multiplied by 1.35
     * under inertia. Example: distance 100, animation speed 2 gives 1, and inertia makes it 1.35;
     * with diagonal speed 10 and timeScale 1 the result is 100/13.5 ≈ 7.41. The distance is
     * measured from this script's worldPos, not the root's.
     */
    fun getApproachTime(): Float {
        val root = findRootScript()
        val command = root.scriptController.currentCommand
        // Returns 0 unless the root script is currently running a MoveTask. The target is taken
        // from the MoveTask at the head of the root queue, or from the current command if the head
        // is no MoveTask.
        val currentMove = (command as? MoveTask) ?: return 0f
        val moveTask = (root.scriptController.firstIfOfType(MoveTask::class) as MoveTask?) ?: currentMove
        val targetPos = moveTask.getTargetPosition(this).sub(worldPos)

        // Planar length of the x and z offset.
        val distance = targetPos.data.let { sqrt((it[0] * it[0] + it[1] * it[1])) }
        var speed = motion.velocity.getSpeed()
        if (MathHelper.isZero(speed)) {
            speed = skeletonActor.getAnimationSpeed() * 0.5f
            if (motion.inertiaMode == SpineLandscapeActor.InertiaMode.INERTIA) {
                speed *= 1.35f
            }
        }
        if (MathHelper.isZero(speed))
            return 0f
        return distance / (skeletonActor.getDiagonalSpeed() * timeScale * speed)
    }

    /**
     * The new entry is first checked on the next tick.
     */
    protected fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    fun startRunAnimation() {
        skeletonActor.setBaseAnimation("run")
        speed = skeletonActor.getRunSpeed()
    }

    fun startWalkAnimation() {
        skeletonActor.setBaseAnimation("walk")
        speed = skeletonActor.getWalkSpeed()
    }

    /**
     * The nearest ancestor that answers other than PASS decides; otherwise this script's
     * checkActivity answers. Example: a parent returning PASS leaves the base REJECT.
     */
    fun resolveActivity(activity: String): ActivityResult {
        val parentScript = parent
        if (parentScript is ScriptSpineActor) {
            val result = parentScript.resolveActivity(activity)
            if (result != ActivityResult.PASS) {
                return result
            }
        }
        return checkActivity(activity)
    }

    protected open fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.REJECT
    }

    val eventDispatcher: EventDispatcher
        get() = landscapeContext.eventDispatcher

    /**
     * The Long is narrowed with toInt, so durations beyond the Int range wrap.
     */
    fun enqueueDelay(duration: Long) {
        scriptController.addCommand(DelayCommand(duration.toInt()))
    }

    protected open fun onAIExtracted() {

    }

    /**
     * Replaces any previous function without calling onAIExtracted.
     */
    fun injectAi(func: (ScriptSpineActor) -> Unit) {
        if (DefaultConfig.debug) {
            if (verbose || skeletonActor.isLoggingEnabled()) {
                p("=== " + actor.name + ": injectAI")
            }
        }
        aiFunction = func
    }

    /**
     * The hook runs before the field is cleared, so it can still see the old function.
     */
    fun extractAi() {
        if (DefaultConfig.debug) {
            if (verbose || skeletonActor.isLoggingEnabled()) {
                p("=== " + actor.name + ": extractAI")
            }
        }
        onAIExtracted()
        aiFunction = null
    }

    /**
     * Clears only when func equals the installed function; otherwise it returns false and leaves
     * the function in place.
     */
    fun removeAi(func: (ScriptSpineActor) -> Unit): Boolean {
        if (this.aiFunction == func) {
            extractAi()
            return true
        }
        return false
    }

    val spineObject: SpineObject
        get() = actor.content as SpineObject

    /**
     * The actor is marked as no longer running a script only when this script is its current one.
     */
    override fun finish() {
        // The current command is cancelled before the whole queue is cancelled.
        scriptController.cancelCurrent()
        scriptController.clear()
        if (this.skeletonActor.currentScript == this) {
            p("finish for " + this.skeletonActor.name + ", this=" + this + ", isCancelled=" + this.isCancelled)
            this.skeletonActor.setScriptRunning(false)
        }

        super.finish()
    }

    /**
     * Interrupting a child interrupts every ancestor too, before this script's queue is cancelled
     * and cleared and onFinish runs.
     */
    override fun interrupt() {
        super.interrupt()
        (parent as? ScriptSpineActor)?.interrupt()
        scriptController.currentCommand.cancel()
        scriptController.clear()
        onFinish()
    }

    val villageLandscape: HouseLandscape
        get() {
            return landscape.getLandscape() as HouseLandscape
        }

    val landscapeContext: VillageLifePart
        get() {
            return villageLandscape.life
        }

    /**
     * Appends to the end of the queue; insertCallback and insertCommand hand commands to
     * addPendingCommand instead.
     */
    fun enqueueCallback(callback: (AsyncTask) -> Unit) {
        scriptController.addCommand(CallbackCommand(callback))
    }

    fun enqueueCommand(cmd: ActionTask) {
        scriptController.addCommand(cmd)
    }

    fun insertCallback(callback: (AsyncTask) -> Unit) {
        insertCommand(CallbackCommand(callback))
    }

    fun insertCommand(cmd: ActionTask) {
        scriptController.addPendingCommand(cmd)
    }

    /**
     * spawn and moveTo call this before placing the actor.
     */
    fun stopMovement() {
        this.skeletonActor.startPlayback()
    }

    /**
     * The child runs as a queued command, and onDone, if given, goes to that command.
     */
    fun add(script: AsyncTask, onDone: ((AsyncTask) -> Unit)? = null) {
        scriptController.addCommand(AddScriptCommand(script, onDone));
    }

    /**
     * scale stays 1 here. Example: x = -735, z = 650 gives fx = 0.5, fz = 0, weight 0.75,
     * smoothstep 0.84375, result ≈ 21.09.
     */
    fun getRegionWeight(pos: Vector2): Float {
        var scale = 1.0f
        val cx = -1000f
        val rx = 530f
        var cz = 650f
        val rz = 125f
        val x = pos.data[0]
        val z = pos.data[1]

        // The position is normalised to an ellipse centred at (-1000, 650) with radii 530 in x and
        // 125 in z; weight is 1 at the centre and 0 on the edge and beyond.
        val fx = (x - cx) / rx;
        val fz = (z - cz) / rz;
        val weight = max(1f - fx * fx - fz * fz, 0f);
        // Smoothstep of weight scaled to 0..25. Example: at the centre weight=1 gives 25, and at half
        // the squared radius weight=0.5 gives 12.5.
        return weight * weight * (3f - weight * 2f) * 25f * scale;
    }

    protected fun moveToPosition(worldPos: Vector2) {
        moveTo(worldPos.data[0], worldPos.data[1])
    }

    protected open fun onBeforeFinish() {

    }

    /**
     * An empty queue finishes at once; otherwise an EndEvent is appended after the queued
     * commands.
     */
    protected open fun onFinish() {
        onBeforeFinish()
        if (scriptController.isEmpty()) {
            finish();
        } else {
            enqueueCommand(EndEvent());
        }
    }

    /**
     * Unlike spawn, it does not call stopMovement first.
     */
    fun setPositionToNode(id: Int, xDelta: Float = 0f, zDelta: Float = 0f) {
        val p = navigation.getNode(id).getPosition()
        actor.worldX = (p.data[0] + xDelta)
        actor.worldZ = (p.data[1] + zDelta)
    }

    protected fun spawn(node: Int, xOffset: Float = 0f, zOffset: Float = 0f) {
        stopMovement()
        val p = navigation.getNode(node).getPosition()
        actor.worldX = (p.data[0] + xOffset)
        actor.worldZ = (p.data[1] + zOffset)
    }

    protected fun moveTo(x: Float, z: Float) {
        stopMovement()
        actor.worldX = x
        actor.worldZ = z
    }

    protected fun spawnAt(node: Int, offset: Vector2) {
        return spawn(node, offset.data[0], offset.data[1])
    }

    /**
     * Uses the actor's name as the atlas name; requireNotNull throws IllegalArgumentException when
     * the name is null.
     */
    protected fun loadSkeleton(skeletonName: String, defAnimation: String, scale: Float, onLoaded: (SpineLandscapeActor) -> Unit = {}): SpineLandscapeActor {
        return loadSkeletonWithAtlas(requireNotNull(actor.name), skeletonName, defAnimation, scale, onLoaded)
    }

    protected fun loadSkeletonWithAtlas(atlasName: String, skeletonName: String, defAnimation: String, scale: Float, onLoaded: (SpineLandscapeActor) -> Unit): SpineLandscapeActor {
        return landscapeContext.spineHelper.createSpineActor(checkNotNull(actor.name), skeletonName, atlasName, defAnimation, scale, onLoaded)
    }

    open fun getAngleByAnimation(anim: String, timeS: Float = 0f, durationS: Float = 1f): Int {
        return 0
    }

    /**
     * Returns 0 when the track has no clip name; otherwise passes the track time and duration to
     * getAngleByAnimation.
     */
    fun getAngleByTrack(track: SpineTrackEntry): Int {
        val animationName = track.getAnimationName() ?: return 0

        return getAngleByAnimation(animationName, track.getTrackTime(), track.getTrackDuration())
    }

    /**
     * The conversion clamps depth into the given vectors, so inputs with depth below 1e-6 are
     * changed.
     */
    fun imageDelta(srcWS: Vector2, dstWS: Vector2): Vector2 {
        return toImageSpace2(dstWS).sub(toImageSpace2(srcWS))
    }

    /**
     * cachedActor is filled by a name-hash lookup; isInside tracks whether the actor is within
     * range, so onApproach fires once per entry, and approachCount counts those entries.
     */
    data class ApproachData(
        val actorName: String,
        var cachedActor: SpineLandscapeActor? = null,
        val dist: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false
    ) {
        constructor(actorName: String, distance: Float) : this(actorName, null, distance)
    }

    /**
     * An event whose source is this script.
     */
    inner class ActorTask(type: String) : EventDispatcher.Event(type, this@ScriptSpineActor, 0, true)

    open fun onStart() {
    }

    open fun requestStop() {
        onStopRequested()
    }

    protected open fun onStopRequested() {
    }

    /**
     * onStart runs before the "appear" event is dispatched.
     */
    protected override fun doStart() {
        onStart()
        eventDispatcher.dispatch(EventDispatcher.Event("appear", this))
    }

    /**
     * A child that ended without being cancelled finishes this script when the actor is stopped.
     */
    protected override fun doChildFinish(subScript: AsyncTask) {
        super.doChildFinish(subScript)
        if (!subScript.isCancelled && this.skeletonActor.isStopped()) {
            this.finish()
        }
    }

    /**
     * Removes the direction listener, drops every track listener, finishes a running two-actor
     * action, clears approaches and disposes the trace.
     */
    protected override fun doFinish() {
        super.doFinish()
        if (DefaultConfig.debug || DefaultConfig.logScripts) {
            p("[" + landscape.getInfo().id + "] finish script: " + this.scriptId + " for " + this.skeletonActor.name)
        }
        this.skeletonActor.onDirectionChange.remove(this::onActorDirectionChange)
        for (entry in this.skeletonActor.getTrackEntries()) {
            entry?.removeListener()
        }
        val action = this.currentAction
        if (action != null && !action.isFinished()) {
            action.finish();
        }
        this.approaches.clear()
        trace?.dispose()
    }

    /**
     * Resets the actor's speed function and multiplier and syncs the direction before subscribing
     * to direction changes.
     */
    protected override fun doRun() {
        super.doRun()
        // navigation is set here, so walkableRegion and the node-position helpers must not be used before
        // the script runs.
        navigation = this.landscapeContext.navigation
        this.skeletonActor.setSpeedFunction(null)
        this.skeletonActor.setSpeedMultiplier(1f)
        if (DefaultConfig.debug || DefaultConfig.logScripts) {
            p("[" + landscape.getInfo().id + "] run script: " + this.scriptId + " for " + this.skeletonActor.name)
        }
        actorDirection = actor.direction
        actor.onDirectionChange.add(this::onActorDirectionChange)
    }

    /**
     * Logs diagnostic keys and then throws IllegalStateException through error() when the actor is
     * disposed or its spine object is unloaded or has handle -1.
     */
    protected override fun doTick(delta: Long) {
        if (this.actor.isDisposed() || !this.spineObject.isLoaded() || this.spineObject.getHandle() == -1) {
            Log.putBoolean("actor.isDisposed", this.actor.isDisposed())
            Log.putBoolean("actor.isOnStage", this.actor.isOnStage())
            Log.putBoolean("obj.isLoaded", this.spineObject.isLoaded())
            Log.putBoolean("obj.isDisposed", this.spineObject.isDisposed())
            Log.putString("obj.path", this.spineObject.getPath())
            Log.putString("obj.skelHash", this.spineObject.getSkelHash())
            Log.putInt("obj.handle", this.spineObject.getHandle())
            Log.putString("name", this.actor.name)
            error("actor is disposed or obj is NOT loaded")
        }
        super.doTick(delta)
        skeletonActor.onScriptTick()

        val dt = delta / 1000f
        elapsedTime += DefaultConfig.time.getSpeed() * dt

        // Child scripts' queues are not advanced here.
        if (parent == null) {
            this.scriptController.update(dt);
        }
        if (aiFunction != null) update()
        motion.integrate(dt)
        soundPlayer.updateBound()

        frameTimer += delta

        val trace = this.trace
        // Each sample drops the oldest point once there are more than 30, then redraws the whole
        // line.
        if (trace != null && frameTimer >= 200) {
            this.tracePoints.add(this.worldPos)
            if (this.tracePoints.size > 30) {
                this.tracePoints.removeFirst()
            }

            frameTimer = 0

            // x is projected from x and z, and y is projected from z alone at height 0.
            val vertices = Array(this.tracePoints.size) { i ->
                val point = this.tracePoints[i]
                val projector = villageLandscape.projector
                Vector2(projector.projectX(point.data[0], point.data[1]), projector.projectY(0f, point.data[1]))
            }

            trace.setPoints(vertices)
            // Alpha is sqrt(i / size), so the oldest point is transparent; with 30 points, i = 15
            // gives ≈ 0.71.
            trace.setColors(Array(this.tracePoints.size) { i ->
                val a = sqrt(i.toFloat() / this.tracePoints.size)
                Color(1f, 0.5f, 0f, a)
            })
        }

        // Keeps each tracked partner entry in time with the live track-0 entry.
        val currentTrackEntry = this.spineObject.getState().getCurrent(0)
        if (currentTrackEntry != null) {
            this.trackedEntries.forEach { entry ->
                if (entry.first == currentTrackEntry) {
                    entry.second.setTrackTime(entry.first.getTrackTime())
                }
            }
        }
        updateApproaches()
        skeletonActor.resetVariant()
    }

    // the trace line is a child of the container named after the actor
    private val trace: Polyline? by lazy {
        // Looked up once; if the trace is absent on first access, it stays null for the life of
        // the script.
        val hash = NameHash.of(actor.name + "_trace")
        container.children.find { it.nameHash == hash } as? Polyline
    }

    /**
     * An actor not found yet is looked up again on the next tick. Distances are compared squared:
     * with dist 50 and an offset of (30, 40), 2500 ≤ 2500 counts as inside. Leaving the range
     * resets isInside so a later return fires again.
     */
    private fun updateApproaches() {
        approaches.forEach { data ->
            if (data.cachedActor == null) {
                val hash = NameHash.of(data.actorName)
                data.cachedActor = container.children.find { it.nameHash == hash } as? SpineLandscapeActor
            }

            val actor = data.cachedActor
            if (actor != null && actor.getSpineObject().isLoaded()) {
                val targetPos = Vector2(actor.worldX, actor.worldZ).sub(this.worldPos)

                if (targetPos.data[0] * targetPos.data[0] + targetPos.data[1] * targetPos.data[1] <= (data.dist * data.dist)) {
                    if (!data.isInside) {
                        data.isInside = true
                        onApproach(data)
                        data.approachCount++
                    }
                } else {
                    data.isInside = false
                }
            }
        }
    }

    /**
     * Triggered when the distance between two actors becomes less than or equal to the specified one.
     * @param data
     */
    protected open fun onApproach(data: ApproachData) {

    }

    /**
     * Depth below 1e-6 is logged and clamped in the caller's vector before projection.
     */
    fun toImageSpaceFromVector(posWS: Vector3): Vector2 {
        if (posWS.data[2] < 1e-6f) {
            severe(this.actor.name + ".toImageSpace() z is too small: " + posWS.data[2] + ". worldZ=" + this.actor.worldZ)
            posWS.data[2] = 1e-6f
        }
        return landscape.getCamera().project(posWS)
    }


    /**
     * The y component is used as depth and projected at height 0; small depths are clamped in
     * place as in the 3D version.
     */
    fun toImageSpace2(posWS: Vector2): Vector2 {
        if (posWS.data[1] < 1e-6f) {
            severe(this.actor.name + ".toImageSpace() z is too small: " + posWS.data[1] + ". worldZ=" + this.actor.worldZ)
            posWS.data[1] = 1e-6f
        }
        return landscape.getCamera().project(Vector3(posWS.data[0], 0f, posWS.data[1]))
    }

    /**
     * The depth comes from the camera's findZ for the image y, then both axes are unprojected at
     * that depth.
     */
    fun toWorldSpace(posIS: Vector2): Vector3 {
        val z = landscape.getCamera().findZ(posIS.data[1])
        return toWorldSpaceAt(posIS, z)
    }

    fun toWorldSpaceAt(posIS: Vector2, z: Float): Vector3 {
        return Vector3(landscape.getCamera().unprojectX(posIS.data[0], z), landscape.getCamera().unprojectY(posIS.data[1], z), z)
    }

    companion object
}

/** The length of a velocity. */
private fun Vector3.getSpeed(): Float = data.let { sqrt(it[0] * it[0] + it[1] * it[1] + it[2] * it[2]) }
