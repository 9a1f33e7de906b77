/*
 * Builds a house-and-village landscape scene: doInit creates a LandscapeModel, fills a season
 * layer with hills, firs, the village life part, balloons, birds, winter, ground, road and
 * effects, and nests fence, house, garland, tree, well and pond layers inside the life part. Play
 * changes go to both the wind model and the sound controller, and dispose releases them with the
 * children builder and navigation. Layout and landscape-info changes refresh the actor-trace flag
 * and, with it, actors already attached. Camera updates install a fresh projection, and load tasks
 * chain a UI texture load after the context's load task.
 */
package app.scene

import app.navigation.Navigation
import sound.SoundController
import common.DefaultConfig
import common.Size
import projection.ProjectionConfig
import landscape.LandscapeBase
import landscape.LandscapeModel
import rs.core.task.CompositeTask
import rs.core.task.WaitTask
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Line
import rs.lib.mp.pixi.TextureLoadTask
import math.MathHelper
import math.Vector2
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import layers.Foreground
import layers.SeasonLayer
import layers.SimpleLayer
import layers.Birds
import layers.Ground
import flyers.Balloons
import season.Seasons.SeasonType
import wind.WindModel
import building.House
import decor.Garland
import holiday.NewYearTree
import weather.Effects
import village.VillageLocation

/**
 * The lateinit fields are assigned only in doInit, so disposal, play changes, layout, camera, shot
 * and track handlers all need doInit to have run first, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
class HouseLandscape : LandscapeBase() {
    lateinit var foreground: Foreground
    private val childrenBuilder = ChildrenBuilder(this)
    val navigation = Navigation()
    private var showDebugGrid = false
    private var showActorTrace = false
    private lateinit var balloons: Balloons
    private lateinit var soundController: SoundController

    private lateinit var windModel: WindModel
    lateinit var house: House
    lateinit var newYearTree: NewYearTree
    lateinit var life: VillageLifePart
    val location = VillageLocation()
    /**
     * This reads the life part, so it also needs doInit to have run.
     */
    override val timeZoneId: Long
        get() = life.spineManagerId

    val isShowActorTrace: Boolean
        get() = showActorTrace

    private fun updateActorTrace() {
        // This is re-read on every call, so a landscape-info change can switch the trace on or off
        // at runtime.
        showActorTrace = landscapeInfo.getBoolean("show_actor_trace")
        // Actors already out follow the flag; the others read isShowActorTrace when they load.
        if (::life.isInitialized && life.isAttached) life.setActorTraces(showActorTrace)
    }

    /**
     * This adds 100 depth-running lines and 100 cross lines, so 200 actors. Because i/100 stops at
     * 0.99, i=99 gives x=2450 and y=5000, not 2500 and 5050, while i=50 gives x=0 and y=2550.
     */
    private fun addDebugGrid(layer: Container) {
        for (i in 0..99) {
            val x = MathHelper.lerp(-2500f, 2500f, i.toFloat() / 100f)
            val start = Vector2(x, 50f)
            val end = Vector2(x, 5050f)
            val line = Line()
            line.setColor(0xff8888)
            line.setAlpha(0.8f)
            // Both endpoints are projected at height 0, so the grid lies on the ground plane at
            // the given depth.
            line.setStart(Vector2(projector.toScreenX(start.toArray()[0], start.toArray()[1]), projector.toScreenY(0f, start.toArray()[1])))
            line.setEnd(Vector2(projector.toScreenX(end.toArray()[0], end.toArray()[1]), projector.toScreenY(0f, end.toArray()[1])))
            line.setThickness(0.25f)
            var actor: DisplayObject = LandscapeActor(landscapeModel, line)
            actor.name = "debug_gride"
            layer.addChild(actor)
            val y = MathHelper.lerp(50f, 5050f, i.toFloat() / 100f)
            val start2 = Vector2(-2500f, y)
            val end2 = Vector2(2500f, y)
            val line2 = Line()
            line2.setColor(0xff0000)
            line2.setAlpha(0.8f)
            line2.setStart(Vector2(projector.toScreenX(start2.toArray()[0], start2.toArray()[1]), projector.toScreenY(0f, start2.toArray()[1])))
            line2.setEnd(Vector2(projector.toScreenX(end2.toArray()[0], end2.toArray()[1]), projector.toScreenY(0f, end2.toArray()[1])))
            line2.setThickness(0.25f)
            actor = LandscapeActor(landscapeModel, line2)
            actor.name = "debug_gride"
            layer.addChild(actor)
        }
    }

    /**
     * Wind and sound are released before the builder and navigation, and the base cleanup runs
     * last.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        childrenBuilder.dispose()
        navigation.dispose()
        super.doDispose()
    }

    override fun doInit() {
        childrenBuilder.init()
        navigation.init()

        val model = LandscapeModel(this)

        model.setCameraStart(15f, 2f)
        // This is 1200/576, about 2.083, and it matches the real width set below.
        model.setPixelRatio(1200 / 576f)
        model.setVerticalOffset(1f)

        model.setRealWidth(1200f)
        landscapeModel = model


        //season layer
        val seasonLayer = SeasonLayer()
        seasonLayer.setParentId(null)
        seasonLayer.setId("season")
        model.layers.addChild(seasonLayer)


        //setup wind
        val wind = WindModel()
        wind.init(context)
        // The wind starts in the scene's current play state, and doPlayChange keeps it in step
        // after that.
        wind.setPlay(isPlay)

        windModel = wind

        val hills = HillsLayer()

        hills.setDistance(2000f)
        seasonLayer.addChild(hills)

        val firs = SimpleLayer("firs", 800f)

        firs.setViewDistance(1200f)
        seasonLayer.addChild(firs)

        life = VillageLifePart(this, "life")

        life.setEnabled(true)
        life.setViewDistance(1200f)
        seasonLayer.addChild(life)

        val balloonLayer =
            Balloons("balloons", "ground")

        // The ceiling scales with the model, so a vectorScale of 2 gives 1344.
        balloonLayer.setMaxHeight(672 * model.vectorScale)
        balloonLayer.setDistance(900f)
        seasonLayer.addChild(balloonLayer)
        balloons = balloonLayer

        val birds =
            Birds(600f, "birds", "ground")

        birds.kind = "crow"
        birds.setAltitude(125f)
        birds.setDistance(850f)

        seasonLayer.addChild(birds)

        val winter = Winter()
        winter.setViewDistance(1200f)
        winter.setSeason(SeasonType.WINTER)
        seasonLayer.addChild(winter)

        val ground = Ground("ground", 700f, 2000f).apply {
            this.isActive = true
            this.setViewDistance(1200f)
        }
        seasonLayer.addChild(ground)

        val road = SimpleLayer("road", 700f).apply {
            this.isOverlay = true
            this.setViewDistance(1200f)
        }
        seasonLayer.addChild(road)

        val groundFront = SimpleLayer("ground_front", 700f).apply {
            this.isOverlay = true
            this.setViewDistance(1200f)
        }
        seasonLayer.addChild(groundFront)

        val fence =
            SimpleLayer("fence", FENCE_WIDTH)

        // The fence, house, cover, garland, tree, well and pond layers are children of the life
        // part, not of the season layer.
        life.addChild(fence)

        // Several distances derive from this 1220: the garland gets 1220, the tree 1420 and the
        // well rocks 950.
        val houseWidth = WIDTH
        val houseLayer = House(houseWidth)

        houseLayer.setX(384.75f)
        houseLayer.setY(595.85f)

        life.addChild(houseLayer)
        house = houseLayer


        val coverLayer = SimpleLayer("house_ground_cover", houseWidth)

        life.addChild(coverLayer)

        //garland
        val garland = Garland("garland_mc")

        garland.setDistance(houseWidth)
        life.addChild(garland)

        //newyear tree
        val tree = NewYearTree(houseWidth + 200, "newyearTree", null).apply {
            this.setX(580f)
            this.setY(680f)
            this.scale = 1.2f
        }

        life.addChild(tree)
        newYearTree = tree

        val wellRocks = SimpleLayer("well_rocks", houseWidth - 270f)
        life.addChild(wellRocks)

        // This is 960, and the pond top below is 960 + 180 = 1140.
        val pondBottom = SimpleLayer("pond_bottom", POND_BOTTOM_Y).apply {
            this.setStatic(true)
        }
        life.addChild(pondBottom)

        val pondTop = SimpleLayer("pond_top", POND_TOP_Y)
        life.addChild(pondTop)

        val foregroundLayer = Foreground("foreground").apply {
            this.setDensity(0.9f)
            this.setOffset(30f)
            this.setMinGap(200f)
            this.setMaxGap(600f)

            this.texturePath = "landscape/foreground/burdocks2"

            this.setViewDistance(2000f)
            this.setParentId(null)
            // Burdock animation is off on mobile.
            this.setAnimated(!DefaultConfig.isMobile)
            // The foreground goes straight into the model's layers, beside the season layer rather
            // than inside it.
            model.layers.addChild(this)

        }

        foreground = foregroundLayer

        //add effects
        val effects = Effects().apply {
            this.nearSize = Size(500f, 628f)
            this.farSize = Size(1200f, 2000f)
        }
        seasonLayer.addChild(effects)

        //setup sound controller for the landscape scene - do not invoke before wind model to access it
        soundController = SoundController(context, windModel)
        soundController.setPlay(isPlay)
        // setPlay comes before start, so the controller begins in the same play state as the wind.
        soundController.start()
    }

    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
        soundController.setPlay(play)
    }

    override fun onInitLayout() {
        super.onInitLayout()
        if (showDebugGrid) {
            // The grid lines go into the life part's container, so they are drawn with the village
            // actors.
            addDebugGrid(life.container)
        }
        updateActorTrace()
    }

    override fun onUpdateCamera() {
        super.onUpdateCamera()
        // Each camera update builds a new config from the current vectorScale and width. With
        // vectorScale 1 and width 1200, originY is -130, groundY is 760 and originX is 600.
        landscapeModel.setProjectionConfig(ProjectionConfig().apply {
            this.setOriginY(landscapeModel.vectorScale * -130f)
            this.setOriginX(landscapeModel.width / 2f)
            this.setGroundY(760 * landscapeModel.vectorScale)
            this.setNear(570f)
            this.setFar(800f)
        })
    }

    override fun onCreateTasks(parent: CompositeTask) {
        // When the context has no load task, no tasks are added at all.
        context.loadTask?.let { loadTask ->
            parent.add(WaitTask(loadTask).apply {
                this.setOnFinishCallbackFun {
                    // The UI texture task is added to the same parent only after the load task
                    // finishes successfully, and it is then registered as the scene's UI texture
                    // task.
                    if (loadTask.isSuccess()) {
                        val uiTextureTask = TextureLoadTask(this@HouseLandscape.renderer, "${this@HouseLandscape.path}/ui", 2)
                        parent.add(uiTextureTask)
                        this@HouseLandscape.setUiTextureTask(uiTextureTask)
                    }
                }
            })
        }
    }

    override fun onTakeShot(shotId: String, callback: () -> Unit) {
        life.scriptPlayer.playShot(shotId)
        // The callback runs as soon as playShot returns.
        callback.invoke()
    }

    override fun onTrackPoint(trackId: String) {
        life.scriptPlayer.playTrack(trackId)
    }

    override fun onLandscapeInfoChange(delta: LandscapeInfoDelta) {
        // Conditions are re-evaluated first, and then the trace flag is refreshed from the new
        // info.
        life.updateConditions()
        updateActorTrace()
    }
    override val children: List<Any>
        get() = childrenBuilder.build()

    companion object {
        // These expose the file-private constants to other code.
        val groundLevel = GROUND_LEVEL

        val houseEdge = HOUSE_EDGE
        val rightEdge = RIGHT_EDGE
        val fenceWidth: Float
            get() = FENCE_WIDTH
    }
}

private const val GROUND_LEVEL = 780f
private const val WIDTH = 1220f
/**
 * 1220 - 2 = 1218.
 */
private const val RIGHT_EDGE = WIDTH - 2f
/**
 * 1220 - 130 = 1090.
 */
private val HOUSE_EDGE = WIDTH - 130
private const val FENCE_WIDTH = 1700f
/**
 * 1220 - 260 = 960.
 */
private const val POND_BOTTOM_Y = WIDTH - 260f
private const val POND_TOP_Y = POND_BOTTOM_Y + 180f

private const val BASE_OFFSET = 580f
