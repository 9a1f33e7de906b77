package animal.behavior

import app.actor.VillageActor
import app.command.ActionTask
import app.landscape.LandscapeView
import app.scene.ActivityResult
import app.scene.HouseLandscape
import app.scene.ScriptSpineActor
import app.scene.VillageLifePart
import app.spine.actor.TrackOptions
import level.LevelInfo
import level.LevelInfo.LevelId
import rs.core.task.AsyncTask
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlin.math.abs
import kotlin.random.Random

/**
 * Village animal actor (dog, cats, farm animals): level and pose bookkeeping, the requests it takes,
 * and its life: a default script that starts again whenever a script ends on its own.
 */
abstract class Animal(view: LandscapeView, body: DisplayObject? = null) : VillageActor(view, body) {
    /** Where and facing which way a hidden animal comes back. */
    class ReturnInfo(val level: LevelId, val direction: Int) {
        /**
         * Drawn once for each ReturnInfo, from 3000 up to 9999 ms (the upper bound is exclusive).
         * delay() always returns this same value.
         */
        private val pause = Random.nextLong(3000L, 10000L)

        /** Pause in ms before the animal re-enters. */
        fun delay(): Long = pause
    }

    private var level = LevelId.UNDEF

    /** The animal's level; setting one places the animal on its ground line (its z), UNDEF leaves it where it is. */
    var levelId: LevelId
        get() = level
        set(value) {
            level = value
            // Only a real level moves the animal. UNDEF keeps worldZ, so levelInfo can later pick
            // the nearest level from it.
            if (value != LevelId.UNDEF) worldZ = levelInfo().z
        }

    val zone: LevelId
        get() = levelId

    var pose = AnimalState.STAND
        private set

    var returnInfo: ReturnInfo? = null

    /** The script the animal runs: an activity sub-script queued by its walk script, else the one it runs now. */
    var script: ScriptSpineActor? = null
        get() = field ?: getCurrentScript() as? ScriptSpineActor

    private var idleRange = 0L..0L
    private var living = false

    /** Set by scripts that must not be disturbed; whenFree waits for it to clear. */
    var isBlocked = false

    val life: VillageLifePart
        get() = (landscape.landscape as HouseLandscape).life

    init {
        loadThen {
            readLandscapeInfo(landscapeInfo)
            initSpineSlots()
            updateAttachments()
        }
    }

    /** The animal's level; one placed by x/z alone takes the level whose ground line is nearest. */
    fun levelInfo(): LevelInfo {
        val levels = life.stageHelper
        // The level is fixed on first use from worldZ. For example, with levels at z 10 and 40 and
        // worldZ 30, the z-40 level is chosen. At least one level is needed, because minBy throws
        // on an empty list.
        if (level == LevelId.UNDEF) level = levels.levels.minBy { abs(it.z - worldZ) }.levelId
        return levels.findLevel(level)
    }

    /** Places the animal on a level, at the level's base depth. */
    fun setLocation(level: LevelId) {
        levelId = level
    }

    fun setPoseState(state: AnimalState) {
        pose = state
    }

    // Other names the animal scripts use for the level, pose and activity setters.
    /** Stops all the animal does, its script and the activity it is in (the second cat still leaving a fight). */
    fun stopAll() {
        stopScript()
        finishActivity()
    }

    /** Command that changes the pose with its transition animation. */
    open fun poseActivity(pose: AnimalState): ActionTask = PoseChange(pose)

    /** A resting (sitting or lying) animal is idle. */
    open fun isIdle(): Boolean = pose != AnimalState.STAND && !hasActivity() && !isBlocked

    fun setIdleRange(range: LongRange) {
        idleRange = range
    }

    /** Reserves the animal for an activity; a running script must accept the request. */
    fun joinActivity(id: String) {
        // With no script, the reservation is taken at once. Otherwise the script decides. An id
        // already held is not set again, so an entered activity is not turned back into a pending
        // one.
        if (currentScript == null || acceptsScriptRequest(id)) {
            if (!hasActivity(id)) setActivity(id)
        }
    }

    /** A request is passed to the animal's script, which takes it or not (its checkActivity; the dog's does the same). */
    protected open fun acceptsScriptRequest(request: String): Boolean = script?.resolveActivity(request) == ActivityResult.ACCEPT

    /**
     * Whether the animal is in the activity. One with no activity is asked first: its running script
     * may take the request and join it (acceptsScriptRequest; the cat's life goes to grandma's play).
     */
    override fun isInActivity(id: String): Boolean {
        // The answer is not used here. The check below reads only the activity state left after
        // the script was asked.
        if (!hasActivity() && script?.isRunning == true) acceptsScriptRequest(id)
        return super.isInActivity(id)
    }

    /** An animal is free for a caller once it has no activity and no script blocks it. */
    override fun isFree() = !hasActivity() && !isBlocked

    // --- script runner ---

    /**
     * Goes on with the animal's life: the first time by its way in (makeEntrance) once loaded, then by its
     * life script after an idle pause drawn from the idle range; neither over a script that has taken
     * the animal meanwhile (a command given before the animal loaded).
     */
    fun start() {
        if (!living) {
            // The first call only schedules the entrance. The default makeEntrance calls start
            // again, and that call, with living set, runs the life script.
            living = true
            return loadThen { if (currentScript == null) makeEntrance(direction.toFloat()) }
        }
        // A running script keeps the animal. doScriptFinish calls back here when that script ends
        // on its own.
        if (currentScript != null) return
        val s = createLifeScript()
        // Range bounds are inclusive, hence last + 1. For example, 2000..5000 gives 2000 to 5000
        // ms. The default 0..0 draws 0, so there is no pause.
        val pause = if (idleRange.isEmpty()) 0L else Random.nextLong(idleRange.first, idleRange.last + 1)
        if (pause > 0) s.enqueueDelay(pause)
        runScript(s)
    }

    /** Drops any activity and brings the animal back to its own life. */
    fun resumeLife() {
        // The block is cleared first, so callers waiting in whenFree can get the animal once the
        // activity is dropped.
        isBlocked = false
        finishActivity()
        // A script still running is left to end on its own, and its finish restarts the life.
        if (currentScript == null) makeEntrance(direction.toFloat())
    }

    /** Test command: restarts the animal's life script at once, with no idle pause. */
    fun playActivity() {
        // Uses the walk script itself, not createLifeScript, so a subclass life script is bypassed
        // here.
        runScript(createWalkScript())
    }

    /** Interrupts what the animal does to look at the viewer; its life goes on afterwards. */
    fun lookAt() {
        runScript(object : ScriptSpineActor("look") {
            override fun onStart() {
                addPlayAnimation(lookAnimation)
                onFinish()
            }
        })
    }

    protected open val lookAnimation: String
        get() = "idle/look"

    /**
     * A script that ends on its own hands the animal back to its life, once that life has been
     * started (the second cat only runs scene scripts); a cancelled script does not.
     */
    override fun doScriptFinish(script: AsyncTask) {
        // A scene that stopped the animal (ScriptSpineActor.stop) ends with its script: so does its activity.
        if (!script.isCancelled && isStopped()) finishActivity()
        // A cancelled script never restarts the life. Before the first start(), living is false,
        // so nothing restarts.
        if (!script.isCancelled && living) start()
    }

    protected abstract fun createWalkScript(): AnimalWalkScript

    /** The script the animal's life goes on with; by default its walk script. */
    protected open fun createLifeScript(): ScriptSpineActor = createWalkScript()

    /** Whether the animal is shown within the viewport. */
    val isInView: Boolean
        get() = isVisible && getViewportWorldXRange().let { worldX + width / 2f >= it.min && worldX - width / 2f <= it.max }

    /** Script the animal idles with at a stop on a chill walk (ChillScript); null: it walks on. */
    val idleScript: ScriptSpineActor?
        get() = createIdleScript()

    protected open fun createIdleScript(): ScriptSpineActor? = null

    // --- spine hooks ---

    protected open fun initSpineSlots() {}
    protected open fun updateAttachments() {}
    protected open fun readLandscapeInfo(landscapeInfo: LandscapeInfo) {}

    /** Re-enters the animal's life; subclasses may bring it in from elsewhere. */
    protected open fun makeEntrance(direction: Float) {
        start()
    }

    /** Distance an animation moves the animal. */
    open fun getAnimationLength(animName: String): Float =
        computeAnimationLength(animName, getSpeedAt(animName, 0f), 1f)

    /**
     * Duration × speed × factor. For example, a 2 s clip at 50 units/s with f = 1 moves 100 units.
     */
    fun computeAnimationLength(animName: String, maxVelocity: Float, f: Float): Float =
        spineObject.state.getAnimationDuration(animName) * maxVelocity * f

    /** Speed of the animal at progress [progress] of an animation. */
    open fun getSpeedAt(name: String, progress: Float): Float = when {
        // Walks are scaled by speedMultiplier and runs are not. Any other clip moves 0 units.
        name.startsWith("walk/") -> walkSpeed * speedMultiplier
        name.startsWith("run/") -> runSpeed
        else -> 0f
    }

    open fun onAnimationEvent(track: Int, options: TrackOptions, entry: SpineTrackEntry?) {}

    /** Pose change: plays "<pose>/start" to settle into a pose, or "<old pose>/end" to get up. */
    private inner class PoseChange(private val target: AnimalState) : ActionTask() {
        override fun onStart() {
            val from = pose
            // Already in the target pose: no clip plays and it finishes at once.
            if (from == target) {
                finish()
                return
            }
            // Getting up plays the old pose's end clip (SIT to STAND plays sit/end). Any other
            // change plays the target's start clip, even between SIT and LIE (lie/start).
            val name = if (target == AnimalState.STAND) from.prefix + "/end" else target.prefix + "/start"
            getScript().task.setAnimation(0, TrackOptions(name, false))
        }

        override fun update(dt: Float) {
            // "!= false" also finishes on an empty track. The pose is only changed once the clip
            // is done.
            if (trackEntries[0]?.isComplete != false) {
                setPoseState(target)
                finish()
            }
        }
    }
}
