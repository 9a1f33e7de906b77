// Stand-in for the landscape engine's landscape host (landscape.LandscapeBase, LandscapeModel, projector, persistent data).
package landscape

import app.landscape.LandscapeView
import projection.ProjectionConfig
import rs.core.Ticker
import sound.SoundPool
import math.Vector2
import rs.core.task.AsyncTask
import rs.core.task.CompositeTask
import rs.lib.mp.pixi.AssetLoader
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.model.landscape.LandscapeInfoDelta

abstract class LandscapeBase {
    @get:JvmName("ctx") @set:JvmName("ctx")
    var context = LandscapeContext()
    lateinit var landscapeModel: LandscapeModel
    var path = "landscape/village"
    val ticker = Ticker.main
    val soundPool = SoundPool()
    val renderer = Renderer()
    val projector = Projector()
    val physicsWorld by lazy { physics.PhysicsService.engine.createWorld() }
    private val assetLoader = AssetLoader()
    private val persistentData = PersistentData()
    private val viewLazy = lazy { LandscapeView(this) }
    private val camera = Camera(this)
    private val root = Root()
    var isPlay = true
        private set
    var uiTextureTask: AsyncTask? = null
        private set
    val landscapeInfo get() = context.info
    open val timeZoneId: Long get() = 0L
    open val children: List<Any> get() = emptyList()

    fun getContext() = context
    fun camera() = camera
    fun root() = root
    fun getView() = viewLazy.value
    fun getStage() = viewLazy.value
    fun getAssetLoader() = assetLoader
    fun getResourceDir() = path
    fun getPersistentData() = persistentData
    fun setUiTextureTask(task: AsyncTask) { uiTextureTask = task }

    fun init() {
        doInit()
        context.info.onChange.add(::onLandscapeInfoChange)
        landscapeModel.layers.load()
        onInitLayout()
        onUpdateCamera()
    }

    fun createTasks(): CompositeTask {
        val t = CompositeTask()
        onCreateTasks(t)
        landscapeModel.layers.collectPreloadTasks(t)
        return t
    }

    fun setPlay(v: Boolean) {
        if (isPlay == v) return
        isPlay = v
        doPlayChange(v)
        landscapeModel.layers.forEachPart { (it as? LifePart)?.setPlay(v) }
    }

    fun tick(dtMs: Long) {
        if (!isPlay) return
        context.time.millis += dtMs
        physicsWorld.step(dtMs)
        ticker.tick(dtMs)
        root.mixer().track().tick(dtMs)
        landscapeModel.layers.tick(dtMs)
    }

    fun takeShot(id: String, callback: () -> Unit) = onTakeShot(id, callback)
    fun trackPoint(id: String) = onTrackPoint(id)

    fun dispose() {
        context.info.onChange.remove(::onLandscapeInfoChange)
        landscapeModel.layers.forEachPart { if (it is LifePart && !it.isDisposed) it.dispose() }
        landscapeModel.layers.unload()
        doDispose()
    }

    protected abstract fun doInit()
    protected open fun doDispose() {}
    protected open fun doPlayChange(play: Boolean) {}
    protected open fun onInitLayout() {}
    protected open fun onUpdateCamera() {}
    protected open fun onCreateTasks(parent: CompositeTask) {}
    protected open fun onTakeShot(shotId: String, callback: () -> Unit) = callback()
    protected open fun onTrackPoint(trackId: String) {}
    protected open fun onLandscapeInfoChange(delta: LandscapeInfoDelta) {}
}

// Camera of the landscape: a focus point and field of view that apply() makes current.
class Camera(private val landscape: LandscapeBase) {
    inner class Focus {
        var position = Vector2(0f)
        var fov = 45f
        fun width() = landscape.landscapeModel.width
        fun height() = landscape.landscapeModel.height
        fun update() {
            position = Vector2(position.x.coerceIn(0f, width()), position.y.coerceIn(0f, height()))
        }
        fun apply() {
            current = Vector2(position)
            currentFov = fov
        }
    }

    inner class Terrain {
        fun applyGround(ct: FloatArray, distance: Float, kind: String) = landscape.context.light.applyLight(ct, distance, kind)
    }

    private val focus = Focus()
    private val terrain = Terrain()
    var current = Vector2(0f)
        private set
    var currentFov = 45f
        private set
    fun focus() = focus
    fun scale() = landscape.landscapeModel.vectorScale
    fun terrain() = terrain
}

// Root of the landscape scene; its mixer track sways the scene (autumn leaves, camera drift) over time.
class Root {
    class Track {
        var autumn = false
            private set
        private var speed = 0f
        private var range = 0f
        private var strength = 0f
        private var phase = 0.0
        var offset = 0f
            private set
        fun setAutumn(v: Boolean) { autumn = v }
        fun setSpeed(v: Float) { speed = v }
        fun setRange(v: Float) { range = v }
        fun setStrength(v: Float) { strength = v }
        fun tick(dtMs: Long) {
            phase += speed * dtMs / 1000.0
            offset = (kotlin.math.sin(phase) * range * strength).toFloat()
        }
    }

    class Mixer {
        private val track = Track()
        fun track() = track
    }

    private val mixer = Mixer()
    fun mixer() = mixer
}

class LandscapeModel(val landscape: LandscapeBase) {
    val layers = LandscapePart("root")
    var vectorScale = 1f
    var pixelRatio = 1f
        private set
    var verticalOffset = 0f
        private set
    var width = 0f
        private set
    var height = 800f
    var cameraX = 0f
        private set
    var cameraY = 0f
        private set

    init {
        layers.setOwner(landscape)
    }

    fun setCameraStart(x: Float, y: Float) { cameraX = x; cameraY = y }
    fun setPixelRatio(v: Float) { pixelRatio = v }
    fun setVerticalOffset(v: Float) { verticalOffset = v }
    fun setRealWidth(v: Float) { width = v * vectorScale }
    fun setProjectionConfig(c: ProjectionConfig) { landscape.projector.config = c }
}

// Perspective from ground coordinates (x, height y, depth z) to screen: scale near/z around the origin,
// with the ground plane at depth near drawn at groundY.
class Projector {
    var config = ProjectionConfig()

    fun scaleAt(z: Float) = config.near / z.coerceAtLeast(1f)
    fun toScreenX(x: Float, z: Float) = config.originX + (x - config.originX) * scaleAt(z)
    fun toScreenY(y: Float, z: Float) = config.originY + (config.groundY - config.originY + y) * scaleAt(z)
    fun projectX(x: Float, z: Float) = toScreenX(x, z)
    fun projectY(y: Float, z: Float) = toScreenY(y, z)
    fun project(p: math.Vector3) = math.Vector2(toScreenX(p.x, p.z), toScreenY(p.y, p.z))
    fun findZ(screenY: Float) = config.near * (config.groundY - config.originY) / (screenY - config.originY)
    fun unprojectX(sx: Float, z: Float) = config.originX + (sx - config.originX) / scaleAt(z)
    fun unprojectY(sy: Float, z: Float) = (sy - config.originY) / scaleAt(z) - (config.groundY - config.originY)
}

class PersistentData {
    private val timestamps = HashMap<String, Long>()
    fun getTimestamp(key: String) = timestamps[key] ?: 0L
    fun setTimestamp(key: String, v: Long) { timestamps[key] = v }
}
