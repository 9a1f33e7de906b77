package villager

import app.actor.VillageActor
import app.landscape.LandscapeView
import app.scene.HouseLandscape
import app.scene.ScriptSpineActor
import rs.lib.mp.gl.actor.ActorScript
import util.DirectionUtils
import kotlin.random.Random

/**
 * A villager living in the house (grandpa, grandma). He runs one script at a time; when free he
 * lives his own life (updateFrame after an idle pause), leaves and enters through the door, and
 * can be taken into shared scenes (activity, scene) and released to callers waiting in whenFree.
 */
abstract class Villager(view: LandscapeView) : VillageActor(view) {
    var currentScene: Any? = null
        private set
    private var place: String? = null
    private var isReady = false
    private var idleLeft = 0L
    private var freeTime = 0L
    var skinName: String? = null
    var skeletonIndexes = mapOf<String, Int>()
    var reverseSpeed = 0f
    var idleSpeed = 0f
    var idleRange = 2000L..8000L

    val context get() = landscape.context
    val life get() = (landscape.landscape as HouseLandscape).life

    init {
        // He starts in the house: hidden at the door until a script brings him out.
        isVisible = false
        // Same place initActor uses, so he is at the door even before his skeleton has loaded.
        setWorldPositionXZ(doorPosition())
        loadThen {
            isReady = true
            setupSpineEvents()
            applyInitialSkin()
        }
    }

    /**
     * He is free for a caller once he is loaded and no script runs; while a caller waits he
     * starts none of his own.
     */
    override fun isFree() = isReady && !isDisposed && currentScript == null

    fun setScene(scene: Any?) {
        currentScene = scene
    }

    /**
     * Ends a shared scene: he drops activity and scene and, if outside, walks home; his own life
     * then goes on.
     */
    fun resumeLife() {
        // The activity ends before the scene is cleared; he walks home only if no script is
        // running.
        finishActivity()
        currentScene = null
        if (currentScript == null) goHome()
    }

    fun occupyPlace(id: String) {
        place = id
        life.terrain.occupy(id)
    }

    fun releasePlace() {
        // Calling it twice is harmless: place is null after the first release.
        place?.let { life.terrain.release(it) }
        place = null
    }

    /**
     * Walks to the door and enters the house; nothing to do when he is already inside.
     */
    fun goHome() {
        // Hidden means inside; a walk home already running is not restarted.
        if (!isVisible || currentScript is GoHomeScript) return
        runScript(GoHomeScript())
    }

    /**
     * Instant entry skips the door scenes: someone is waiting for him.
     */

    /** Switches to one of his skeletons by name (skeletonIndexes, 1-based); null: his first, own one. */
    fun setSkeleton(name: String?) {
        // Unknown names fall back to 1 as well; index 1 reads textureNames[0].
        val index = name?.let { skeletonIndexes[it] } ?: 1
        spineObject.load("$assetName/$atlasName/${textureNames[index - 1]}")
        applyInitialSkin()
    }

    /** Empties all his animation tracks, so no pose is left under the next script. */
    fun clearTracks() {
        for (track in spineObject.state.tracks.indices) spineObject.state.clearTrack(track)
    }

    /** Ground speed at normalised time [progress] of a clip: walk and run clips move, others not. */
    open fun getGroundSpeed(name: String, progress: Float) =
        if (name.startsWith("walk/")) walkSpeed else if (name.startsWith("run/")) runSpeed else 0f

    /** Seconds the clip lasts at his speed multiplier. */
    open fun getAnimationDuration(animName: String) = spineObject.state.getAnimationDuration(animName) / speedMultiplier

    /**
     * Seconds to play [name] so that the ground it covers along [curve] (speed by normalised
     * time) is walked at [speed].
     */
    fun computeDuration(name: String, speed: Float, curve: (Float) -> Float): Float {
        val clip = spineObject.state.getAnimationDuration(name)
        // Mean of the curve at 20 midpoints (0.025, 0.075 ... 0.975); e.g. clip 2 s, mean 150,
        // speed 100 gives 2 * 150 / 100 = 3 s.
        val mean = (0 until 20).sumOf { curve((it + 0.5f) / 20f).toDouble() }.toFloat() / 20f
        // A speed of zero or less keeps the clip's own length.
        return if (speed > 0f) clip * mean / speed else clip
    }

    open fun createHomeInState(): HouseTransition.HomeInState = HouseTransition.HomeInState()

    open fun getHomeOutAnimation(variant: Int) = Pair("home_out", "open_home_out")

    protected open fun setupSpineEvents() = initActor()

    open fun applyInitialSkin() {
        skinName?.let { spineObject.skeleton.setSkin(it) }
        // A release requested while he was loading is completed once his skin is set.
        if (isReleaseRequested) completeRelease()
    }

    /**
     * He starts inside the house: hidden at the door node (unless a script has placed him already).
     */
    protected fun initActor() {
        // A script that started first keeps the position and visibility it gave him.
        if (currentScript != null) return
        isVisible = false
        direction = DirectionUtils.LEFT
        setWorldPositionXZ(doorPosition())
    }

    private fun doorPosition() = life.navigation.getNode(HouseTransition.DOOR_NODE).getPosition()

    /**
     * One step of his own life, called when he is free after an idle pause.
     */
    protected abstract fun updateFrame(timeMs: Float)

    override fun tick(delta: Long) {
        // A tick in which a caller was waiting for him (and may have had him) starts none of his own.
        val waited = isReleaseRequested
        super.tick(delta)
        if (!isReady || isDisposed || waited) return
        // Posed away from the door with no script (a shot), he is out of the house, in sight.
        if (currentScript == null && !isVisible && worldPositionXZ != doorPosition()) isVisible = true
        // The idle countdown and free time run only while he has neither a script nor an activity.
        if (currentScript != null || hasActivity()) return
        idleLeft -= delta
        freeTime += delta
        if (idleLeft > 0) return
        // nextLong's upper bound is exclusive, hence + 1: 2000L..8000L can draw 8000. An empty
        // range throws.
        idleLeft = Random.nextLong(idleRange.first, idleRange.last + 1)
        // He is given all the time he spent free since the last step.
        updateFrame(freeTime.toFloat())
        // Reset only after a step, so free time from before a script is carried into the next
        // step.
        freeTime = 0L
    }

    /**
     * Walks him along the navigation to the door and into the house.
     */
    class GoHomeScript : ScriptSpineActor("go_home") {
        override fun onStart() {
            super.onStart()
            enqueueCommand(app.command.AnimationStart(HouseTransition.DOOR_NODE))
            enqueueCommand((skeletonActor as Villager).createHomeInState())
            enqueueCommand(app.command.EndEvent())
        }

        /**
         * On a queue reset the walk home finishes instead of going on.
         */
        override fun onResetHook() = finish()
    }
}
