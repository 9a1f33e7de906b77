// Stand-in for the landscape engine's view of a landscape (app.landscape.LandscapeView) and its stage.
package app.landscape

import landscape.LandscapeBase
import math.Vector2

class LandscapeView(landscape: LandscapeBase) {
    class Camera(private val view: LandscapeView) {
        val width get() = view.worldWidth
    }

    class Stage(view: LandscapeView) {
        val camera = Camera(view)
        val width get() = camera.width
        val glContext = view
    }

    class Model(private val landscape: LandscapeBase) {
        val time get() = landscape.context.time
        fun getConfig() = landscape.landscapeModel
        fun getWeather() = landscape.context.weather
        fun getSeason() = landscape.context.season
    }

    @get:JvmName("landscape_")
    val landscape = landscape
    private val model = Model(landscape)
    val stage = Stage(this)
    val context get() = landscape.context
    val lightModel get() = landscape.context.light
    val worldWidth get() = landscape.landscapeModel.width
    val spineRenderer get() = landscape.renderer
    val ticker get() = landscape.ticker
    val assetsPath get() = landscape.path

    fun getLandscape() = landscape
    fun getModel() = model
    fun getSkyModel() = landscape.context.weather.sky
    fun getInfo() = landscape.landscapeInfo
    fun getCamera() = landscape.projector
    // Frees what scenes leave behind in the landscape's shared resources: physics bodies and joints.
    fun releaseResources() {
        landscape.physicsWorld.bodies.clear()
        landscape.physicsWorld.joints.clear()
    }

    fun projectToGround(p: Vector2) = Vector2(p.x, maxOf(p.y, landscape.projector.config.near))
}
