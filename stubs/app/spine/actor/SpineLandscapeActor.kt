// Stand-in for the landscape engine's spine actor (app.spine.actor.SpineLandscapeActor): an actor whose content is a
// spine object; it loads one tick after creation, is ticked by its landscape's ticker and runs its script.
package app.spine.actor

import app.landscape.LandscapeView
import geom.Range
import math.Vector2
import rs.core.event.Signal
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PathTrace
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

open class SpineLandscapeActor(val landscapeView: LandscapeView, body: DisplayObject? = null) : Actor(body ?: SpineObject(landscapeView.spineRenderer)) {
    enum class InertiaMode { NO_INERTIA, INERTIA }

    val landscape get() = landscapeView
    @get:JvmName("spineObjectP")
    val spineObject get() = content as SpineObject
    val spine get() = spineObject
    val isLoaded get() = spineObject.isLoaded()
    val isSpawned get() = parent != null && isLoaded
    val readySignal = Signal<SpineLandscapeActor>()
    val onPostUpdate = Signal<SpineLandscapeActor>()
    @set:JvmName("assetNameP")
    var assetName = ""
    @set:JvmName("atlasNameP")
    var atlasName = ""
    @set:JvmName("textureNamesP")
    var textureNames = arrayOf<String>()
    @set:JvmName("initialAnimationP")
    var initialAnimation: String? = null
    @get:JvmName("baseAnimationNameP")
    var baseAnimationName = "walk"
    @get:JvmName("walkSpeedP")
    var walkSpeed = 100f
    @get:JvmName("runSpeedP")
    var runSpeed = 250f
    private var diagonalSpeed = 1f
    private var walkTimeScale = 1f
    private var animationSpeed = 1f
    @set:JvmName("timeScaleP")
    var timeScale = 1f
    @set:JvmName("speedMultiplierP")
    var speedMultiplier = 1f
    private var speedFunction: ((String, Float) -> Float)? = null
    private var inertiaMode = InertiaMode.INERTIA
    @set:JvmName("flipStateP")
    var flipState = 0
    @set:JvmName("pseudoZP")
    var pseudoZ = Float.NaN
    private var colorTransformEnabled = true
    private var loggingEnabled = false
    var variant = 0
        private set
    var partner: SpineLandscapeActor? = null
        private set
    private var partnerOffset = Vector2(0f)
    private var trace: PathTrace? = null
    private var onAction: ((Any?) -> Unit)? = null
    val onTap = Signal<RsMotionEvent>()
    var hitRect: Rectangle? = null
    @set:JvmName("flipXP")
    var flipX = false
    private var wasInView = false
    private val onTick: (Long) -> Unit = { tick(it) }

    init {
        landscapeView.ticker.onTick.add(onTick)
    }

    fun getSpineObject() = spineObject
    val landscapeInfo get() = landscapeView.getInfo()
    // A disposed trace line is no longer the actor's trace.
    fun getTrace() = trace?.takeUnless { it.isDisposed }
    fun setTrace(t: PathTrace?) { trace = t }
    fun setOnAction(h: ((Any?) -> Unit)?) { onAction = h }
    fun setFlipX(b: Boolean) { flipX = b }
    fun setDiagonalSpeed(s: Float) { diagonalSpeed = s }
    fun setAssetName(n: String) { assetName = n }
    fun setAtlasName(n: String) { atlasName = n }
    fun setTextureNames(n: Array<String>) { textureNames = n }
    fun setInitialAnimation(n: String) {
        initialAnimation = n
        if (isLoaded) spineObject.setAnimation(0, n, true)
    }

    fun loadThen(f: (SpineLandscapeActor) -> Unit) {
        if (isLoaded) f(this) else readySignal.add(f)
    }
    fun whenLoaded(f: (SpineLandscapeActor) -> Unit) = loadThen(f)

    private fun completeLoad() {
        spineObject.load("$assetName/$atlasName/${textureNames.joinToString()}")
        initialAnimation?.let { spineObject.setAnimation(0, it, true) }
        updateBounds()
        readySignal.dispatch(this)
    }

    fun getBaseAnimationName() = baseAnimationName
    fun setBaseAnimation(n: String) { baseAnimationName = n }
    fun getWalkSpeed() = walkSpeed
    fun getMoveSpeed() = walkSpeed
    fun currentMotion() = baseAnimationName
    fun getRunSpeed() = runSpeed
    fun getDiagonalSpeed() = diagonalSpeed
    fun getWalkTimeScale() = walkTimeScale
    fun getAnimationSpeed() = animationSpeed
    fun setAnimationSpeed(s: Float) { animationSpeed = s }
    fun setTimeScale(s: Float) { timeScale = s }
    fun setSpeedMultiplier(m: Float) { speedMultiplier = m }
    fun setSpeedFunction(f: ((String, Float) -> Float)?) { speedFunction = f }
    fun getDefaultScale(f: (String, Float) -> Float) = setSpeedFunction(f)
    fun getSpeed(base: Float) = (speedFunction?.invoke(trackNames.firstOrNull() ?: "", base) ?: base) * speedMultiplier
    fun getInertiaMode() = inertiaMode
    fun setFlipState(s: Int) { flipState = s }
    fun setPseudoZ(z: Float) { pseudoZ = z }
    fun setColorTransformEnabled(b: Boolean) { colorTransformEnabled = b }
    fun isLoggingEnabled() = loggingEnabled
    fun getScaleFactor() = scale
    @get:JvmName("distanceMetersP")
    val distanceMeters get() = worldZ / 100f
    fun getDistanceMeters() = distanceMeters
    fun updateBounds() {
        width = content.width * scale
        height = content.height * scale
    }

    @get:JvmName("trackEntriesP")
    val trackEntries: Array<SpineTrackEntry?> get() = Array(TRACK_COUNT) { spineObject.state.getCurrent(it) }
    fun getTrackEntries() = trackEntries
    val trackNames: List<String> get() = trackEntries.map { it?.animationName ?: "" }

    fun startPlayback() {
        spineObject.playing = true
    }
    fun onScriptTick() {
        spineObject.timeScale = animationSpeed * timeScale
    }
    fun resetVariant() { variant = 0 }

    fun attachPartner(a: SpineLandscapeActor, dx: Float, dz: Float = 0f) {
        partner = a
        partnerOffset = Vector2(dx, dz)
    }
    fun hasPartner() = partner != null
    fun detachPartner() { partner = null }

    fun getViewportWorldXRange(z: Float = worldZ): Range {
        val camera = landscapeView.getCamera()
        return Range(camera.unprojectX(0f, z), camera.unprojectX(landscapeView.stage.width, z))
    }
    fun getViewportSideWorldX(dir: Int) = getViewportWorldXRange().let { if (dir == 1) it.min else it.max }
    fun getOffViewportWorldX(dir: Int, z: Float = worldZ): Float {
        val r = getViewportWorldXRange(z)
        // Just past the edge: a placement stepped in from here by one width or more is in view.
        val margin = width / 2f + 1f
        return if (dir == 1) r.min - margin else r.max + margin
    }

    override fun tick(delta: Long) {
        if (isDisposed) return
        if (!isLoaded) completeLoad()
        super.tick(delta)
        // The partner's offset is in the actor's own frame: mirrored when he faces right (direction 2).
        partner?.let { it.worldX = worldX + partnerOffset.x * (if (direction == 2) -1f else 1f); it.worldZ = worldZ + partnerOffset.y }
        val r = getViewportWorldXRange()
        val inView = worldX + width / 2f >= r.min && worldX - width / 2f <= r.max
        if (wasInView && !inView) onExit.dispatch(Actor2dEvent(this, "exit"))
        wasInView = inView
        onPostUpdate.dispatch(this)
    }

    override fun dispose() {
        landscapeView.ticker.onTick.remove(onTick)
        super.dispose()
    }
}

// Tracks a spine actor keeps entries for.
private const val TRACK_COUNT = 8
