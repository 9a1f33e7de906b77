/*
 * Runs the village scene of a house landscape: it preloads the fixed spine props, creates and
 * starts the villager and animal actors on attach, and tears them down on detach and dispose. The
 * lifecycle order matters. The preload task fills the spine fields, doAttach creates the spine
 * manager, doAfterAttach subscribes listeners and builds controllers, actors and props, doDetach
 * unhooks them and doDispose frees the spines. Joint scenes wait through nested whenFree calls,
 * stop both scripts, give them a shared activity name and run ParticipantScripts. Context, sky and
 * weather listeners drive the chicken flock, the tree's wind sway, storm overlays and a delayed
 * rain event.
 */
package app.scene

import anim.Animations
import animal.behavior.AnimalState
import app.dog.DogSausageActivity
import app.dog.GrandmaCatPlayScript
import app.dog.PattyCakeScene
import app.dog.SausageDogScript
import app.dog.PetActivity
import app.dog.SnowballScript
import app.dog.StickPlayScene
import app.grandpa.Grandpa
import app.grandpa.SnowmanScript
import app.grandpa.GrandpaDiggingScene
import app.village.cat.Cat
import app.village.cat.ScriptCatWander
import village.MilkBowlState
import chicken.ChickenFlock
import common.DebugFlags
import util.DirectionUtils
import controller.BenchController
import controller.DoorController
import cow.Cow
import app.spine.actor.SpineLandscapeActor
import dog.DogActor
import dog.GrandpaDogScript
import dog.AbstractDog
import grandma.Grandma
import horse.Horse
import horse.HorseScript
import landscape.LifePart
import math.MathUtil
import math.Vector4
import pig.PigActor
import rs.core.event.DeltaEvent
import rs.core.mpLog
import rs.core.task.AsyncTask
import rs.core.task.CompositeTask
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorValidator
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.PathTrace
import rs.lib.mp.spine.SpineObject
import villager.ParticipantScript
import app.event.EventDispatcher
import spine.Spine
import stage.StageHelper
import level.LevelInfo.LevelId
import tractor.TractorActor
import tractor.TractorScript
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.random.Random

class VillageLifePart(landscape: HouseLandscape, path: String) : LifePart(landscape, path) {
    /**
     * Zero until doAttach asks the spine runtime bridge for a manager keyed by this landscape's
     * id. doDispose sets it back to zero before destroying that manager.
     */
    var spineManagerId = 0L
        private set
    /**
     * These lateinit actors are filled by createActors in doAfterAttach, and reading one earlier
     * throws. That is why the test_cat and dog commands check isInitialized.
     */
    lateinit var grandpa: Grandpa
    lateinit var grandma: Grandma
    lateinit var dog: DogActor
    lateinit var cat: Cat
    lateinit var horse: Horse
    lateinit var cow: Cow
    lateinit var pig: PigActor
    lateinit var tree: SpineLandscapeActor
    private lateinit var tractor: TractorActor
    lateinit var cat2: Cat
    /**
     * Disposed and set to null in doDetach.
     */
    var partnerActor: SpineLandscapeActor? = null
    var followerActor: SpineLandscapeActor? = null
    /**
     * These spine fields are filled by the preload task's callbacks. Detach only unhooks them from
     * their actors, and doDispose disposes them.
     */
    private var doorSpine: SpineObject? = null
    private var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    var treeSpine: SpineObject? = null
        private set
    private var treeAddSpine: SpineObject? = null
    /**
     * Null unless the snowman preload test held. placeSnowman is handed whatever the loader
     * delivered.
     */
    var snowmanSpine: SpineObject? = null
    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    lateinit var benchController: BenchController

    val spineHelper = SpineSceneFactory(this)
    val eventDispatcher = EventDispatcher()
    /**
     * Cancelled in doDetach.
     */
    var pig2Listener = Pig2Listener(this)
        private set
    /**
     * Built with this part's ticker on the first read of spineManager. doAttach is the first
     * reader, and doDispose disposes it.
     */
    private val spineManagerLazy = lazy { Animations.create(getTicker()) }
    /**
     * Updated on every attach and through updateConditions; getConditionState reads its state.
     */
    private val landscapeConditions = LandscapeConditions(landscape)
    // The two node routes grandpa's pig chase can follow.
    val pigRouteA = mutableListOf(24, 5, 0, 23, 1, 21, 22)
    val pigRouteB = mutableListOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    val stageHelper = StageHelper()
    /**
     * Name of the overlay loop on the tree-add spine's track 0, or empty when none runs.
     * onSkyChange compares against it so an unchanged band does not restart the animation.
     */
    private var currentStormAnimation = ""

    val spineManager
        get() = spineManagerLazy.value

    val scriptPlayer = VillageScenario(this)
    /**
     * Cleared in doDetach once the container's children are disposed.
     */
    var sausage: SpineLandscapeActor? = null
    var stick: SpineLandscapeActor? = null

    // The village walk graph with its numbered spots; the landscape owns it.
    val navigation
        get() = getHouseLandscape().navigation

    val terrain = Terrain(this)
    val milkBowlState = MilkBowlState()
    val soundPool
        get() = getLandscape().soundPool

    // Landscape info "edit_mode": taps on grandpa cycle his skins.
    val isEditMode: Boolean
        get() = getInfo().getBoolean("edit_mode")

    // Sky light as a grey rgb, for glare attachments that take the sky's colour.
    val skyColor: Int
        get() {
            // Light intensity is clamped to 0..1 and scaled to one 0..255 level, which is repeated
            // in red, green and blue. For example, intensity 0.5 gives 127, so the colour is
            // 0x7F7F7F.
            val level = (getLandscape().context.light.intensity().coerceIn(0f, 1f) * 255).toInt()
            return (level shl 16) or (level shl 8) or level
        }

    // Grandma comes out on her own (grandpa's life picks this while she is inside).
    fun startGrandmaScript() {
        grandma.whenFree {
            grandma.playActivity()
        }
    }

    /**
     * Returns false when the part is detached or the command is unknown, and true for every
     * handled command, even one that only queued work behind whenFree.
     */
    override fun onCommand(command: String?): Boolean {
        if (!isAttached) return false
        when (command) {
            "test_cat" -> {
                if (::cat.isInitialized) {
                    cat.whenFree {
                        cat.playActivity()
                    }
                }

            }
            "test_dog" -> {
                dog.whenFree {
                    dog.playActivity()
                }

            }
            "test_grandpa" -> {
                grandpa.whenFree {
                    grandpa.playActivity()
                }

            }

            "test_grandma" -> {
                grandma.whenFree {
                    grandma.playActivity()
                }

            }
            "test_horse" -> {
                horse.whenFree {
                    horse.playActivity()
                }

            }

            "test_cow" -> {
                cow.whenFree {
                    cow.playActivity()
                }

            }
            "1" -> {
                // "1" runs the cat fight with the default variant 0u, while "cat_fight" passes 1u.
                mpLog("1")
                playCatFight()
            }
            "2" -> {
                mpLog("2")
                grandpa.whenFree {
                    grandpa.playGrandpaMona()
                }

            }

            "workout" -> grandpa.playWorkout(1)
            "snowball" -> playSnowball(1u)
            "thinking" -> grandpa.playThinking(1)
            "swim" -> grandpa.playSwim(false)
            "sunbathe" -> grandpa.playSunbathe(1)
            "artist" -> grandpa.playArtist(0)
            "scythe" -> grandpa.playScythe()
            "bucket" -> grandpa.playBucket()
            "spade" -> grandpa.runScript(GrandpaDiggingScene().apply { flags = 1 })
            "axe" -> grandpa.playAxe()
            "ski" -> grandpa.playSki(1)
            "skating" -> grandpa.playSkating(1)
            "sleigh" -> grandpa.playSleigh(1)
            "duck" -> grandpa.playSwim(true)
            "cup" -> grandpa.playCup(3u)
            "yoga" -> grandpa.playYoga(1)
            "tamburin" -> grandpa.playTambourine(1)
            "sugar" -> playSugar(1u)
            "guitar" -> grandpa.playHobby(1, 1)
            "balalayka" -> grandpa.playHobby(2, 1)
            "bench" -> grandpa.playBench(0)
            "tree" -> grandpa.playTree(1)
            "mushroom" -> grandpa.playMushroom(1)
            "pig_chase" -> grandpa.playPigChase()
            "book" -> grandpa.playHobby(3, 1)
            "kite" -> grandpa.playKite()
            "turns" -> grandpa.playTurns()
            "fish" -> grandpa.whenFree {
                grandpa.playFishing(1)
            }
            "cart" -> grandpa.whenFree {
                // Waits on grandpa being free, but the cart script runs on the horse.
                horse.runScript(horse.createCartScript(true))
            }
            "snowman" -> grandpa.runScript(SnowmanScript().apply { flags = 3 })
            "horse" -> {
                // One of three horse script kinds is drawn at random on each command.
                val kinds = listOf(HorseScript.GRAZE, HorseScript.DRINK, HorseScript.FAR_WALK)
                horse.runScript(horse.createScript(kinds.random(Random), true))

            }
            "cow" -> {
                cow.lookAt()
            }
            "dog" -> {
                if (::dog.isInitialized) dog.lookAt()
            }
            "bone" -> dog.runRandomScript()
            "cat" -> cat.whenFree {
                cat.lookAt()
            }
            "grandma" -> {
                grandma.whenFree {
                    grandma.lookAt()
                }
            }
            "milk" -> grandma.playMilk(2)
            "mona" -> grandma.playMona(3u) {
                // The block handed to playMona asks grandpa to paint the portrait.
                grandpa.paintPortrait(1, 2)
            }
            "tractor" -> tractor.whenFree {
                tractor.runScript(TractorScript { script ->
                    script.flags = 1
                    // The script's flags are set before setupRide inside its setup block.
                    script.setupRide()
                })
            }
            "cat_fight" -> playCatFight(1u)
            "dog_play" -> grandpa.whenFree {
                dog.whenFree {
                    playDog(1u)
                }
            }
            "grandma_cat_play" -> playGrandmaCat(1u)
            "sausage" -> {
                playSausage(1u)
            }
            "patty_cake" -> {
                playGrandpaPatty(1u)
            }
            else -> return false
        }
        return true
    }

    override fun doKeyEvent(e: KeyEvent) {
        // Only action 0 is handled. Each mapped key code becomes a command string sent through
        // runCommand, so keys and onCommand share one path, and unmapped codes are ignored.
        if (e.getAction() != 0) return
        when (e.getKeyCode()) {
            31 -> runCommand("test_cat")
            32 -> runCommand("test_dog")
            35 -> runCommand("test_grandpa")
            36 -> runCommand("test_horse")
            41 -> runCommand("test_grandma")
            51 -> runCommand("test_cow")
            8 -> runCommand("1")
            9 -> runCommand("2")
            10 -> runCommand("3")
            11 -> runCommand("4")
        }
    }

    override fun doCreatePreloadTask(): AsyncTask {
        // The five fixed props are always loaded, and each callback uses checkNotNull to assert
        // that the loader delivered an object.
        val task = CompositeTask()
        task.add(spineHelper.loadDoor { doorSpine = checkNotNull(it) })
        task.add(spineHelper.loadWell { wellSpine = checkNotNull(it) })
        task.add(spineHelper.loadWoodLog { stumpSpine = checkNotNull(it) })
        task.add(spineHelper.loadTree { treeSpine = checkNotNull(it) })
        task.add(spineHelper.loadTreeAdd { treeAddSpine = checkNotNull(it) })
        // This covers the test doAfterAttach uses to decide on attaching the snowman (built
        // recently, or winterSnowmanFlag), because the snowman is only preloaded when this test is
        // true.
        if (isSnowmanBuiltRecently() || winterSnowmanFlag || DebugFlags.isUiTest || DebugFlags.isTest) {
            task.add(spineHelper.loadSnowman { snowmanSpine = it })
        }
        // The task is started here and returned so the caller can wait for every load to finish
        // before attaching.
        task.start()
        return task
    }

    override fun doAttach() {
        // The first read of spineManager creates it, and it plays only while the part is in play.
        spineManager.setPlay(isPlay())
        spineManagerId = Spine.getRuntime().getBridge().createSpineManager(getInfo().id)
        // Subscribed here and removed only in doDispose, so the listener spans every attach and
        // detach cycle.
        DebugFlags.ignoreActors.add(::onIgnoreActorsChange)
    }

    override fun doAfterAttach() {
        mpLog("[" + getInfo().id + "] === LifePart.doAfterAttach()")
        ActorValidator.validate(getContainer())
        // Conditions are refreshed before the actors exist, so anything created below reads the
        // current state.
        landscapeConditions.update()
        stageHelper.attach(getView())
        // Cleared so the first sky update after attaching sets the storm overlay again.
        currentStormAnimation = ""
        // These three listeners are removed in doDetach, and the matching handlers below react to
        // them.
        getLandscape().getContext().onChange.add(::onLandscapeContextChange)
        getLandscape().getView().getSkyModel().onChange.add(::onSkyChange)
        getLandscape().getView().getModel().getWeather().onChange.add(::onWeatherChange)
        // doorSpine must have been delivered by the preload; checkNotNull throws otherwise.
        doorController = DoorController(checkNotNull(doorSpine), getView())
        benchController = BenchController(getView())
        // Actors are always created, but startActors runs only when ignoreActors is off and
        // neither test flag is set.
        createActors()

        if (!DebugFlags.ignoreActors.value && !DebugFlags.isTest && !DebugFlags.isUiTest) {
            startActors()
        }

        spineHelper.placeWell(checkNotNull(wellSpine))
        spineHelper.placeStump(checkNotNull(stumpSpine))
        // The tree actor returned by placeTree is kept in the tree field.
        tree = spineHelper.placeTree(checkNotNull(treeSpine))
        spineHelper.placeTreeAdd(checkNotNull(treeAddSpine))

        // This uses the preload's test without the test flags, so a snowman loaded only because of
        // a test flag is not placed.
        if (isSnowmanBuiltRecently() || winterSnowmanFlag) spineHelper.placeSnowman(snowmanSpine)

        // The sky listener fires only on changes, so it is called once here to apply the current
        // wind to the tree; its event argument is unused.
        onSkyChange(null)
        if (DebugFlags.isDebug) onDebugAttach()

        mpLog("[" + getInfo().id + "] === ~LifePart.doAfterAttach()")
    }

    override fun doDetach() {
        mpLog("[" + getInfo().id + "] === LifePart.doDetach()")
        doorController.detach()
        // Cancelled before the container is cleared.
        pig2Listener.cancel()
        removeSpine(getContainer().getChildByName("door_spn"), doorSpine)
        removeSpine(getContainer().getChildByName("well_spn"), wellSpine)
        removeSpine(getContainer().getChildByName("stump_spn"), stumpSpine)
        removeSpine(getContainer().getChildByName("tree_spn"), treeSpine)
        removeSpine(getContainer().getChildByName("tree_add_spn"), treeAddSpine)
        partnerActor?.dispose()
        partnerActor = null
        followerActor?.dispose()
        followerActor = null
        val snowmanContainer = getContainer().getChildByNameOrNullRecursive("snowman_spn")
        // The snowman is unhooked only while it still sits in the container that the recursive
        // search finds under snowman_spn.
        if (snowmanSpine?.parent == snowmanContainer) {
            removeSpine(snowmanContainer, snowmanSpine)
        }
        getContainer().disposeChildren()
        // The sausage and stick actors were children of the container and are gone with it.
        sausage = null
        stick = null
        // disposeActors clears every trace first, which needs the actor fields still set.
        disposeActors()
        getLandscape().getContext().onChange.remove(::onLandscapeContextChange)
        getLandscape().getView().getSkyModel().onChange.remove(::onSkyChange)
        getLandscape().getView().getModel().getWeather().onChange.remove(::onWeatherChange)
        eventDispatcher.stop()
        // The dispatcher is stopped before it is disposed, so a pending rain entry is not
        // delivered.
        eventDispatcher.dispose()
        mpLog("[" + getInfo().id + "] === ~LifePart.doDetach()")
    }

    override fun doDispose() {
        mpLog("[" + getInfo().id + "] === LifePart.doDispose()")
        // A second dispose throws IllegalStateException before any spine is disposed again.
        if (isDisposed) {
            throw IllegalStateException("LifePart is already disposed")
        }
        disposeSpine(doorSpine)
        disposeSpine(wellSpine)
        disposeSpine(stumpSpine)
        disposeSpine(treeSpine)
        disposeSpine(treeAddSpine)
        // disposeSpine skips null and already disposed objects, so a snowman that was never loaded
        // is harmless.
        disposeSpine(snowmanSpine)
        spineManager.dispose()
        DebugFlags.ignoreActors.remove(::onIgnoreActorsChange)
        super.doDispose()
        // The id is copied to a local and the field zeroed first. check throws
        // IllegalStateException when checkConsistency returns false, and the manager is then left
        // undestroyed.
        val spineManagerId = spineManagerId
        this.spineManagerId = 0L
        check(Spine.getRuntime().checkConsistency(spineManagerId))
        Spine.getRuntime().getBridge().destroySpineManager(spineManagerId)
        mpLog("[" + getInfo().id + "] === ~LifePart.doDispose()")
    }

    override fun doPausedChange(paused: Boolean) {
        // The spine manager's play state follows pause: true pause stops it, false resumes it.
        spineManager.setPlay(!paused)
    }

    private fun createActors() {
        // Each actor is added to the container before it is stored in its field. The chicken flock
        // is only built from the view, and traces follow the landscape's show_actor_trace at the
        // end.
        chickenFlock = ChickenFlock(getView())
        val grandpa = Grandpa(getView())
        getContainer().addChild(grandpa)
        this.grandpa = grandpa
        val grandma = Grandma(getView())
        getContainer().addChild(grandma)
        this.grandma = grandma
        val dog = DogActor(getView())
        getContainer().addChild(dog)
        this.dog = dog
        val cat = Cat(getView())
        getContainer().addChild(cat)
        this.cat = cat
        val horse = Horse(getView())
        getContainer().addChild(horse)
        this.horse = horse
        val cow = Cow(getView())
        getContainer().addChild(cow)
        this.cow = cow
        val pig = PigActor(getView())
        getContainer().addChild(pig)
        this.pig = pig
        val tractor = TractorActor(getView())
        getContainer().addChild(tractor)
        this.tractor = tractor
        val cat2 = Cat(getView())
        getContainer().addChild(cat2)
        this.cat2 = cat2
        setActorTraces(getHouseLandscape().isShowActorTrace)
    }

    private fun onDebugAttach() {
    }

    private fun disposeActors() {
        // Traces go first while every actor still exists. Each actor is disposed only if it is not
        // already disposed, since onIgnoreActorsChange can call this between attach and detach.
        setActorTraces(false)
        chickenFlock.dispose()
        if (!dog.isDisposed) {
            dog.dispose()
        }
        if (!cat.isDisposed) {
            cat.dispose()
        }
        if (!horse.isDisposed) {
            horse.dispose()
        }
        if (!cow.isDisposed) {
            cow.dispose()
        }
        if (!pig.isDisposed) {
            pig.dispose()
        }
        if (!tractor.isDisposed) {
            tractor.dispose()
        }
        if (!grandma.isDisposed) {
            grandma.dispose()
        }
        if (!grandpa.isDisposed) {
            grandpa.dispose()
        }
        if (!cat2.isDisposed) {
            cat2.dispose()
        }
    }

    private fun startActors() {
        // Grandpa starts through whenFree and the others directly; pig and cat2 get no start call
        // here.
        grandpa.whenFree {
            grandpa.start()
        }
        chickenFlock.startLife()
        grandma.start()
        dog.start()
        cat.start()
        cow.start()
        horse.start()
        tractor.start()
    }

    private fun disposeSpine(spine: SpineObject?) {
        if (spine != null && !spine.isDisposed) {
            spine.dispose()
        }
    }

    private fun removeSpine(child: DisplayObject?, spine: SpineObject?) {
        // Only an Actor child that is not disposed is touched. The spine is removed and the actor
        // gets an empty DisplayObject as content, so the spine object stays alive for doDispose.
        val actor = child as? Actor ?: return
        if (!actor.isDisposed && spine != null) {
            actor.removeChild(spine)
            actor.content = DisplayObject()
        }
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // A null event throws through checkNotNull, and the delta must be a LandscapeContextDelta.
        // The flock updates only for a change that covers everything or the weather.
        val delta = checkNotNull(e).delta as LandscapeContextDelta
        if (delta.all || delta.weather) {
            chickenFlock.update()
        }
    }

    private fun onSkyChange(e: DeltaEvent?) {
        val signum = sign(getLandscape().getContext().getWindSpeed())
        val speed = abs(getLandscape().getContext().getWindSpeed())
        // storm strength in 0..1, growing with the square of the wind speed
        val strength = min(max(0.6125f * (speed * speed) / 137.8125f, 0f), 1f)
        // The strength works out as (speed / 15)² clamped, because 137.8125 / 0.6125 is 225. Wind
        // speed 10 gives 0.444, and speed 15 or more gives 1. If the tree spine or its track 1
        // entry is missing, the handler stops here and nothing changes.
        val treeState = treeSpine?.state ?: return
        val treeEntry = treeState.getCurrent(1) ?: return
        // The sway on the tree's track 1 runs against the wind sign: wind -10 gives alpha +0.444,
        // wind +10 gives -0.444, and calm gives 0.
        treeEntry.alpha = -signum * strength
        val treeAdd = getContainer().getChildByName("tree_add_spn") as? Actor ?: return
        val treeAddState = treeAddSpine?.state ?: return
        // Positive wind faces the overlay left; zero and negative wind face it right.
        treeAdd.direction = if (signum > 0f) DirectionUtils.LEFT else DirectionUtils.RIGHT
        var entry = treeAddState.getCurrent(0)
        // Below 0.2 there is no overlay, then bands split at 0.333 and 0.666. For example,
        // strength 0.444 in winter picks winter_storm_snow2, and any season id other than winter
        // uses the leaf set.
        val animation = if (getLandscape().getContext().state.season.getId() == "winter") {
            when {
                strength < 0.2f -> ""
                strength < 0.333f -> "winter_storm_snow"
                strength < 0.666f -> "winter_storm_snow2"
                else -> "winter_storm_snow3"
            }
        } else {
            when {
                strength < 0.2f -> ""
                strength < 0.333f -> "autumn_storm_leaf"
                strength < 0.666f -> "autumn_storm_leaf2"
                else -> "autumn_storm_leaf3"
            }
        }
        if (animation == "") {
            // currentStormAnimation is reset, so a band that comes back later sets its overlay
            // again.
            currentStormAnimation = ""
            // Calm wind stops the loop, so the current overlay plays to its end instead of being
            // cut off.
            entry?.loop = false
        } else if (currentStormAnimation != animation) {
            currentStormAnimation = animation
            // A new band replaces the track 0 entry with a looping animation; an unchanged band
            // keeps the running entry.
            entry = treeAddState.setAnimation(0, animation, true)
        }
        // The overlay's speed follows strength in every band, including an entry left to finish in
        // calm.
        entry?.timeScale = MathUtil.normalize(strength, 0.2f, 1f) * 1.2f + 0.35f
    }

    private fun onWeatherChange(value: Any?) {
        // The rain event is queued once per rain spell. contains blocks duplicates while one is
        // pending, and any weather without rain cancels it.
        if (getView().getModel().getWeather().current.precipitation.isRain()) {
            if (!eventDispatcher.contains("rain")) {
                eventDispatcher.dispatch(EventDispatcher.Entry("rain", null), 8000)
            }
        } else {
            eventDispatcher.cancel("rain")
        }
    }

    fun onIgnoreActorsChange(ignore: Boolean) {
        // The work is posted to the renderer's thread controller. Ignoring rebuilds fresh actors
        // that stay unstarted, and turning the flag off starts them.
        getRenderer().threadController.post {
            if (ignore) {
                disposeActors()
                createActors()
            } else {
                startActors()
            }
        }
    }

    // the snowman stays for a week after it was built
    private fun isSnowmanBuiltRecently(): Boolean {
        // 604800000 ms is seven days, so a snowman built eight days before the model time gives
        // false.
        return getView().getModel().time.getMillis() -
            getLandscape().getPersistentData().getTimestamp("snowman_build_timestamp") <= 604800000L
    }

    private fun playCatFight(variant: UInt = 0u) {
        // Runs only once cat and then cat2 are free. Both scripts stop, but only cat gets the new
        // wander script, placed on the road at the end of its viewport x range and facing a random
        // side, with variant as its flags.
        cat.whenFree {
            cat2.whenFree {
                cat.stopScript()
                cat2.stopScript()
                val script = ScriptCatWander { catScript ->
                    cat.setLocation(LevelId.ROAD)
                    cat.direction = if (Random.nextBoolean()) DirectionUtils.LEFT else DirectionUtils.RIGHT
                    cat.worldX = cat.getViewportWorldXRange().getEnd()
                    catScript.approachTarget()
                }
                script.flags = variant.toInt()
                cat.runScript(script)
            }
        }
    }

    fun playGrandmaCat(variant: UInt) {
        grandma.whenFree {
            cat.whenFree {
                grandma.stopScript()
                cat.stopScript()
                val scene = GrandmaCatPlayScript(grandma, cat)
                grandma.setActivity("cat_play_grandma")
                grandma.setScene(scene)
                // Variant 1u has the cat join the activity and reach it through the pending
                // CatPlayActor. Any other variant, unless the cat is already in the activity,
                // cancels its script and restarts it idle at the tree.
                if (variant == 1u) {
                    cat.joinActivity("cat_play_grandma")
                    val catScript = ScriptCatWander()
                    catScript.setPendingActivity(scene.CatPlayActor())
                    cat.runScript(catScript)
                } else if (!cat.isInActivity("cat_play_grandma")) {
                    cat.script?.cancel()
                    cat.resumeLife()
                    cat.direction = DirectionUtils.RIGHT
                    cat.setLocation(LevelId.TREE)
                    cat.runScript(ScriptCatWander { catScript -> catScript.setIdle() })
                    // After runScript the cat must be in cat_play_grandma, or this throws
                    // IllegalStateException.
                    if (!cat.isInActivity("cat_play_grandma")) {
                        throw IllegalStateException("cat is not allowed to play")
                    }
                }
                // Grandma's part runs whichever branch the cat took, and its trailing block
                // resumes her life.
                val grandmaScript = ParticipantScript(scene.GoCatPlayActor())
                grandmaScript.flags = variant.toInt()
                grandma.runScript(grandmaScript) { grandma.resumeLife() }
            }
        }
    }

    private fun playDog(variant: UInt) {
        grandpa.whenFree {
            dog.whenFree {
                val activityName = "play_dog_stick"
                grandpa.stopScript()
                dog.stopScript()
                val location = LevelId.ROAD
                dog.setLocation(location)
                val scene = StickPlayScene(grandpa, dog)
                // The scene is prepared before dog.direction reads scene.variant.
                scene.prepare()
                if (DebugFlags.isDebug) {
                    scene.setDebugLevel(2)
                }
                grandpa.setActivity(activityName)
                grandpa.setScene(scene)
                // The dog first faces away from scene.variant. Odd variants such as 1u or 3u give
                // it the activity and a walk in through ActivityWalk, while even ones place it
                // directly.
                dog.direction = DirectionUtils.opposite(scene.variant)
                if ((variant and 1u) != 0u) {
                    dog.setActivity(activityName)
                    val dogScript = GrandpaDogScript()
                    dogScript.flags = variant.toInt()
                    dogScript.setPendingWalk(scene.ActivityWalk())
                    dog.runScript(dogScript)
                } else {
                    dog.setLocation(location)
                    dog.direction = scene.variant
                    // Even variants turn the dog to face scene.variant, 200 units from the scene
                    // spot on the side DirectionUtils.sign gives. For example, spotX 500 and sign
                    // +1 put it at 700, where it ends sitting, and its finish check throws if it
                    // has left the activity.
                    dog.worldX = scene.spotX + DirectionUtils.sign(scene.variant) * 200f
                    dog.runScript(GrandpaDogScript { dogScript ->
                        dogScript.setFinalState(AnimalState.SIT)
                        dogScript.onFinish { check(dog.isInActivity(activityName)) }
                    })
                }
                // scene.start runs after the dog's script is set up and before grandpa's part
                // begins.
                scene.start()
                val grandpaScript = ParticipantScript(scene.GrandpaPart())
                grandpaScript.flags = variant.toInt()
                grandpa.runScript(grandpaScript) { grandpa.resumeLife() }
            }
        }
    }

    private fun playSugar(variant: UInt) {
        grandpa.whenFree {
            dog.whenFree {
                val activityName = "dog_eats_sausage"
                grandpa.stopScript()
                dog.stopScript()
                dog.setLocation(LevelId.ROAD)
                // This shares the activity name with playSausage but uses SausageDogScript on the
                // road and leaves the dog's pose untouched.
                val scene: PetActivity = SausageDogScript(grandpa, dog)
                scene.prepare()
                grandpa.setActivity(activityName)
                grandpa.setScene(scene)
                dog.direction = DirectionUtils.opposite(scene.variant)
                if ((variant and 1u) != 0u) {
                    dog.setActivity(activityName)
                    val dogScript = GrandpaDogScript()
                    dogScript.setPendingWalk(scene.ActivityWalk())
                    // ends once grandpa is no longer busy with the sausage
                    dogScript.addStep(object : AbstractDog() {
                        init {
                            flags = variant.toInt()
                        }

                        override fun doTick(delta: Long) {
                            // Polled on each tick, the step finishes on the first tick grandpa no
                            // longer holds the activity, and starting it halts the dog's movement.
                            if (!grandpa.hasActivity(activityName)) {
                                finish()
                            }
                        }

                        override fun doStart() {
                            stopMovement()
                        }
                    })
                    dog.runScript(dogScript)
                } else {
                    // Even variants give the dog an idle script whose finish check throws
                    // IllegalStateException if the dog is then out of the activity.
                    dog.runScript(GrandpaDogScript { dogScript ->
                        dogScript.setIdle()
                        dogScript.onFinish { check(dog.isInActivity(activityName)) }
                    })
                }
                val grandpaScript = ParticipantScript(scene.GrandpaPart())
                grandpaScript.flags = variant.toInt()
                grandpa.runScript(grandpaScript) { grandpa.resumeLife() }
            }
        }
    }

    fun playSausage(variant: UInt) {
        grandpa.whenFree {
            dog.whenFree {
                val activityName = "dog_eats_sausage"
                grandpa.stopScript()
                dog.stopScript()
                // The sausage scene starts at the bench, and both branches below set the dog's
                // pose to STAND first.
                dog.setLocation(LevelId.BENCH)
                val scene: PetActivity = DogSausageActivity(grandpa, dog)
                scene.prepare()
                grandpa.setActivity(activityName)
                grandpa.setScene(scene)
                if ((variant and 1u) != 0u) {
                    dog.setPoseState(AnimalState.STAND)
                    dog.setActivity(activityName)
                    val dogScript = GrandpaDogScript()
                    dogScript.setPendingWalk(scene.ActivityWalk())
                    // ends once grandpa is no longer busy with the sausage
                    dogScript.addStep(object : AbstractDog() {
                        init {
                            flags = variant.toInt()
                        }

                        override fun doTick(delta: Long) {
                            if (!grandpa.hasActivity(activityName)) {
                                finish()
                            }
                        }

                        override fun doStart() {
                            stopMovement()
                        }
                    })
                    dog.runScript(dogScript)
                } else {
                    dog.setPoseState(AnimalState.STAND)
                    // For even variants the dog faces away from scene.variant and is moved
                    // straight to the scene's location.
                    dog.direction = DirectionUtils.opposite(scene.variant)
                    dog.setLocation(scene.getLocation())
                    dog.runScript(GrandpaDogScript { dogScript ->
                        dogScript.setIdle()
                        dogScript.onFinish { check(dog.isInActivity(activityName)) }
                    })
                }
                val grandpaScript = ParticipantScript(scene.GrandpaPart())
                grandpaScript.flags = variant.toInt()
                grandpa.runScript(grandpaScript) { grandpa.resumeLife() }
            }
        }
    }

    fun playGrandpaPatty(variant: UInt = 0u) {
        // Waits for grandpa, then grandma. Both get the patty_cake activity before the scene is
        // built, and chooseSurface runs before grandpa receives it.
        grandpa.whenFree {
            grandma.whenFree {
                grandpa.stopScript()
                grandma.stopScript()
                grandpa.setActivity("patty_cake")
                grandma.setActivity("patty_cake")
                val scene = PattyCakeScene(grandpa, grandma)
                scene.chooseSurface()
                grandpa.setScene(scene)
                // Grandma's script is started before grandpa's. Both carry the same flags and
                // setWaitPartner(true), and each trailing block resumes its own actor's life.
                val grandmaScript = ParticipantScript(scene.GoSceneAction())
                grandmaScript.flags = variant.toInt()
                grandmaScript.setWaitPartner(true)
                grandma.runScript(grandmaScript) { grandma.resumeLife() }
                val grandpaScript = ParticipantScript(scene.GoOtherSceneAction())
                grandpaScript.flags = variant.toInt()
                grandpaScript.setWaitPartner(true)
                grandpa.runScript(grandpaScript) { grandpa.resumeLife() }
            }
        }
    }

    fun playSnowball(variant: UInt = 0u) {
        grandpa.whenFree {
            grandma.whenFree {
                grandpa.stopScript()
                grandma.stopScript()
                grandpa.setActivity("snowball")
                grandma.setActivity("snowball")
                val scene = SnowballScript(grandpa, grandma)
                // Follows the patty cake pattern; chooseVariant runs before the scene reaches
                // grandpa.
                scene.chooseVariant()
                grandpa.setScene(scene)
                val grandmaScript = ParticipantScript(scene.GrandmaApproach())
                grandmaScript.flags = variant.toInt()
                grandmaScript.setWaitPartner(true)
                grandma.runScript(grandmaScript) { grandma.resumeLife() }
                val grandpaScript = ParticipantScript(scene.GrandpaApproach())
                grandpaScript.flags = variant.toInt()
                grandpaScript.setWaitPartner(true)
                grandpa.runScript(grandpaScript) { grandpa.resumeLife() }
            }
        }
    }

    fun getConditionState() = landscapeConditions.getState()

    fun updateConditions() {
        landscapeConditions.update()
    }

    fun getShadowColor(): Vector4 {
        // Returns a new Vector4 on each call, one value for the winter season id and another for
        // every other season.
        return if (getView().getModel().getSeason().getId() == "winter") {
            Vector4(0f, 0f, 0.5019608f, 0.13725491f)
        } else {
            Vector4(0f, 0f, 0f, 0.27450982f)
        }
    }

    fun getHouseLandscape(): HouseLandscape {
        return getLandscape() as HouseLandscape
    }

    fun setTraceVisible(actor: SpineLandscapeActor, visible: Boolean) {
        // Returns early when the state already matches: an actor with a trace asked for visible,
        // or one without a trace asked to hide it.
        if ((actor.getTrace() != null) == visible) return
        if (visible) {
            // A new trace is drawn green at width 2, named after the actor plus _trace, then added
            // to the container and handed to the actor.
            val trace = PathTrace(getLandscape().projector, getContainer())
            trace.color = 0x00FF33
            trace.alpha = 1f
            trace.setLineWidth(2f)
            trace.name = actor.name + "_trace"
            getContainer().addChild(trace)
            actor.setTrace(trace)
        } else {
            // The trace is removed from the container and from the actor, so a later call with
            // visible true builds a new one.
            getContainer().removeChild(checkNotNull(actor.getTrace()))
            actor.setTrace(null)
        }
    }

    // Every actor's trace follows the landscape's show_actor_trace.
    fun setActorTraces(visible: Boolean) {
        // This reads all nine lateinit actors, so it may run only while they are set; the chicken
        // flock gets no trace.
        for (actor in listOf(grandpa, grandma, dog, cat, cat2, horse, cow, pig, tractor)) {
            setTraceVisible(actor, visible)
        }
    }

    // A script's end disposes its actor's trace; while show_actor_trace holds, the actor gets a new one.
    override fun tick(dtMs: Long) {
        super.tick(dtMs)
        // setTraceVisible returns early for actors that still have a trace, so each tick only
        // rebuilds the traces that were lost.
        if (isAttached && getHouseLandscape().isShowActorTrace) setActorTraces(true)
    }

    companion object {
        /**
         * Shared by every instance and read by both the preload and doAfterAttach. Set after the
         * preload, it makes doAfterAttach call placeSnowman with whatever snowmanSpine holds, null
         * if the preload never loaded one.
         */
        private var winterSnowmanFlag = false

        fun setWinterSnowman(value: Boolean) {
            winterSnowmanFlag = value
        }
    }
}
