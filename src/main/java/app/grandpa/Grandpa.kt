/*
 * Runs the grandpa villager in a house landscape. It sets up his skeleton, sound events and skin,
 * and once start() has run, each updateFrame advances his needs and calls updateActivity.
 * updateActivity first tries shared place activities (visit, road, dog play), the grandma script
 * or a winter snowball. It then draws weighted candidates, checks them against season, weather,
 * time of day and tiredness, and either runs one or sends him home. When a script finishes, its
 * mood effect feeds back into needs and he goes home. The play methods let other code start one
 * scene directly. HomeInScript pairs his home-in animation with a door animation and may add a pig
 * or grandma side scene.
 */
package app.grandpa

import app.dog.DogSausageActivity
import activity.RoadActivity
import activity.VisitActivity
import care.GrandpaAssets
import care.GrandpaNeeds
import color.colorTransformOf
import common.DebugFlags
import time.Clock
import app.spine.actor.SpineLandscapeActor
import chicken.Chicken
import math.MathUtil
import math.Vector2
import grandma.GrandmaScript
import level.LevelInfo.LevelId
import util.DirectionUtils
import util.RandomIndexPicker
import util.WeightedChoice
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.RsMotionEvent
import app.landscape.LandscapeView
import rs.core.task.AsyncTask
import villager.ParticipantScript
import time.TimeUtil
import util.NameHash
import app.scene.ScriptSpineActor
import village.ScriptRequirements
import app.scene.HouseLandscape
import village.VillageLocation
import village.setActorAnimation
import villager.HouseTransition
import villager.Villager
import kotlin.math.max
import kotlin.math.pow
import kotlin.random.Random
import kotlin.reflect.KClass

class Grandpa(landscapeView: LandscapeView) : Villager(landscapeView) {
    /**
     * Position in skinNames() for edit-mode taps. It is wrapped by the list size in onTap and is
     * not synced with skinName.
     */
    private var skinIndex = 0
    /**
     * Read only by applyInitialSkin, and only when skinName is still null, the season is not
     * winter and the region is not WEST.
     */
    private var skinOverride: String? = null
    // His own life runs only once start() was called (an unstarted grandpa, e.g. rebuilt while actors are ignored, stays idle).
    private var started = false
    /**
     * The cast throws ClassCastException if the view's landscape is not a HouseLandscape.
     */
    private val villageLandscape = landscapeView.landscape as HouseLandscape

    private val gameState by lazy { villageLandscape.life }

    /**
     * Requirements table keyed by scriptId. canRunScript expects an entry for every candidate it
     * is given and throws when one is missing.
     */
    private val availableScripts by lazy { loadAvailableScripts() }

    private val terrain get() = gameState.terrain

    private val randomIndexer = RandomIndexPicker(1)

    /**
     * Seeded from the clock and used only for the plant variant; the other rolls in this class use
     * Random.Default.
     */
    private val random = Random(Clock.now())

    /**
     * Source of stage, satisfaction, tiredness, mood and the coffee and bench wishes that steer
     * script choice.
     */
    val needs = GrandpaNeeds(landscapeView)

    /** What he holds and where he looks, kept across his scripts. */
    val attachments by lazy { app.actor.ChestActions(this) }

    fun hasAttachment() = attachments.hasAttachment()

    fun setAttachmentsEnabled(enabled: Boolean) = attachments.setEnabled(enabled)

    /** Holds the prop actor [name] (see ChestActions.attach). */
    fun attachActor(track: Int, slot: Int, name: String, skin: String?, mix: Float, alpha: Float, offset: Vector2) =
        attachments.attach(track, slot, name, skin, mix, alpha, offset)

    // Kept as one instance so that the same listener is removed on dispose
    private val weatherListener: (Any?) -> Unit = { resetNeeds() }

    /**
     * In debug builds idleRange becomes the single value 1000..1000, so idle time no longer
     * varies.
     */
    init {
        name = "grandpa"
        assetName = "grandpa"
        atlasName = "grandpa"
        textureNames = arrayOf("grandpa.skel", "fisherman.skel")
        skeletonIndexes = mapOf("grandpa" to 1, "fisherman" to 2)
        setInitialAnimation("walk/0")
        flipState = 1
        scale = 0.78124994f
        setDiagonalSpeed(54.687496f)
        reverseSpeed = 17.187498f
        idleSpeed = 18.749998f

        if (DebugFlags.isDebug) {
            idleRange = 1000L..1000L
        }
    }

    /**
     * Registers sound and clap events by animation name and frame, then sets a provisional skin
     * and slot transforms. applyInitialSkin later clears track 0 and sets the final skin.
     */
    override fun setupSpineEvents() {
        val stateData = spine.stateData
        stateData.addEvent("woodcutter/choop_wood", 160, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
        stateData.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
        stateData.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
        stateData.addEvent("apple/shake_apple_tree", 16, "snd")
        // Four events on one animation, at frames 16, 39, 62 and 82.
        stateData.addEvent("apple/shake_apple_tree", 39, "snd")
        stateData.addEvent("apple/shake_apple_tree", 62, "snd")
        stateData.addEvent("apple/shake_apple_tree", 82, "snd")
        stateData.addEvent("apple/shake_apple_tree_mega", 30, "snd")

        stateData.addEvent("dog/whistle", 15, "snd")

        stateData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")

        addPattyCakeEvents()
        addDigEvents()
        addDigHoleEvents()
        addShovelEvents()
        addHoleSoundEvents()

        spine.skeleton.setSkin("holiday")
        spine.setSlotColorTransform("hat", colorTransformOf(0f))
        spine.setSlotColorTransform("hat_1", colorTransformOf(0f))
        spine.setSlotColorTransform("wite", colorTransformOf(0f))
        spine.setAttachmentColor("fx_0003_glare_1", gameState.skyColor)
        initActor()
        gameState.setTraceVisible(this, villageLandscape.isShowActorTrace)
    }

    private fun addDigHoleEvents() {
        val stateData = spine.stateData
        // Each entry starts one digging cycle. Every cycle gets a spade tick 20 frames in and a
        // ground drop 50 frames in, so the cycle at 70 adds events at 90 and 120. Nine cycles give
        // 18 events.
        val frames = arrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615)
        for (frame in frames) {
            stateData.addEvent("diging/dig_hole", frame + 20, "snd_spade_tick")
            stateData.addEvent("diging/dig_hole", frame + 50, "snd_ground_drop")
        }
    }

    private fun addDigEvents() {
        val stateData = spine.stateData
        stateData.addEvent("diging/dig", 20, "snd_spade_tick")
        stateData.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    private fun addPattyCakeEvents() {
        val stateData = spine.stateData
        stateData.addEvent("patty_cake/default", 5, "clap")
        stateData.addEvent("patty_cake/default", 22, "clap_double")
        stateData.addEvent("patty_cake/default", 40, "clap")
        stateData.addEvent("patty_cake/default", 56, "clap_double")
        stateData.addEvent("patty_cake/default", 72, "clap")
        stateData.addEvent("patty_cake/default", 92, "clap_double")
        stateData.addEvent("patty_cake/confused", 20, "clap_double")
        stateData.addEvent("patty_cake/confused", 34, "clap")
        stateData.addEvent("patty_cake/confused", 50, "clap_double")
        stateData.addEvent("patty_cake/confused", 61, "clap_double")
        stateData.addEvent("patty_cake/confused", 72, "clap")
        stateData.addEvent("patty_cake/confused", 95, "clap")
        stateData.addEvent("patty_cake/confused", 111, "clap")
        stateData.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    private fun addShovelEvents() {
        val stateData = spine.stateData
        stateData.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        stateData.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    private fun addHoleSoundEvents() {
        val stateData = spine.stateData
        stateData.addEvent("diging/hole_shovel", 30, "snd_" + "ru/hoo")
        stateData.addEvent("diging/hole_shovel", 60, "snd_" + "ru/hoo")
    }

    /**
     * Has effect only if set before applyInitialSkin runs while skinName is null.
     */
    fun setSkinOverride(skinName: String?) {
        skinOverride = skinName
    }

    /**
     * Picks a skin only when none is set. In winter it uses winter_american in WEST, otherwise
     * winter2. Outside winter WEST uses american, and other regions use the override or a random
     * pick of holiday or normal. For example, in an east summer with no override, holiday and
     * normal are equally likely. The skin is then applied on a cleared track 0 with the setup
     * pose.
     */
    override fun applyInitialSkin() {
        val region = villageLandscape.location.region
        // Set on every call. getAnimationDuration also uses it for the walk/end timing.
        speedMultiplier = 1.3f
        if (skinName == null) {
            val newSkinName: String
            if (landscape.context.calendar().season() == "winter") {
                newSkinName = if (region == VillageLocation.Region.WEST) "winter_american" else "winter2"
            } else {
                if (region == VillageLocation.Region.WEST) {
                    newSkinName = "american"
                } else {
                    newSkinName = skinOverride ?: listOf("holiday", "normal").random(Random)
                }
            }
            skinName = newSkinName
        }
        spine.state.clearTrack(0)
        // skinName may have been set from outside, which is why the value is checked here rather
        // than the local.
        spine.skeleton.setSkin(checkNotNull(skinName))
        spine.skeleton.setToSetupPose()

        // winter2 is in seasonSkins and shows the season slots, while holiday is not in it and
        // hides them.
        applySkinVisibility(seasonSkins.contains(skinName))

        // A release requested while the skin was pending is completed only after the skin is
        // applied.
        if (isReleaseRequested) completeRelease()
    }

    fun applySkinVisibility(isSkinSeasonal: Boolean) {
        // Only the fourth value changes with isSkinSeasonal (1 or 0). Every slot in
        // GrandpaAssets.seasonSlots gets the same array.
        val transform = floatArrayOf(1f, 1f, 1f, if (isSkinSeasonal) 1f else 0f, 0f, 0f, 0f, 0f)
        for (slotName in GrandpaAssets.seasonSlots) {
            spine.setSlotColorTransform(slotName, transform)
        }
    }

    /**
     * Sets started so that updateFrame does work. It subscribes weatherListener, which resets
     * needs on each weather change, and resets needs once now. In launch mode 4 or in debug he
     * goes home and updateActivity is skipped here.
     */
    fun start() {
        started = true
        if (DebugFlags.isDebug && !DebugFlags.isTest) {
            createMoodIndicator()
        }
        landscape.context.weather().onChange.add(weatherListener)
        resetNeeds()
        if (landscape.context.launchMode == 4 || DebugFlags.isDebug) {
            goHome()
            return
        }
        updateActivity()
    }

    /**
     * Removes the same listener instance that start() added.
     */
    override fun doDispose() {
        super.doDispose()
        landscape.context.weather().onChange.remove(weatherListener)
    }

    /**
     * Cancelled scripts neither change needs nor send him home. The cast throws if the finished
     * task is not a ScriptSpineActor.
     */
    override fun doScriptFinish(script: AsyncTask) {
        if (script.isCancelled) return
        needs.update((script as ScriptSpineActor).moodEffect())
        // Unless keepOutside, test or demo mode is set, every finished script ends with goHome.
        if (!DebugFlags.keepOutside.value && !DebugFlags.isTest && !DebugFlags.isDemoMode) {
            goHome()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    private fun resetNeeds() {
        needs.reset()
    }

    /**
     * Runs each roll in order, each with its own nextFloat: visit 20%, road 10%, play 10%, grandma
     * 5% and winter snowball 10%. The last two are tried only when grandma is not visible. If a
     * roll passes but its try method returns false, the next roll is made. A snowball roll that
     * passes outside winter falls through to the draw loop.
     */
    fun updateActivity() {
        if (this.isDisposed || DebugFlags.isTest) return
        if (isReleaseRequested) return
        val dice = Random.Default

        if (dice.nextFloat() < 0.2f && tryStartVisitScript()) return
        if (dice.nextFloat() < 0.1f && tryStartRoadScript()) return
        if (dice.nextFloat() < 0.1f && tryStartPlayScript()) return

        if (!gameState.grandma.isVisible && dice.nextFloat() < 0.05f) {
            gameState.startGrandmaScript()
            return
        }

        val season = landscape.context.calendar().season()

        if (!gameState.grandma.isVisible && dice.nextFloat() < 0.1f) {
            if (season == "winter") {
                gameState.playSnowball()
                return
            }
        }

        // Up to 64 draws. A null draw, such as the chicken entry with no chicken or the busy
        // horse, still uses up one attempt. If no draw passes, he goes home.
        var attempts = 64
        while (attempts-- > 0) {
            // The decrement happens in the loop condition, so a null draw still uses up one
            // attempt.
            val candidate = pickRandomScript() ?: continue
            // A passing candidate that is already running is left as it is. A passing candidate
            // that is not a GrandpaBase is not started. In both cases the method returns and he
            // does not go home.
            if (canRunScript(candidate)) {
                if (!candidate.isRunning) {
                    val grandpaScript = candidate as? GrandpaBase
                    if (grandpaScript != null) runScript(grandpaScript)
                }
                return
            }
            // A candidate that fails its requirements but is running is cancelled before the next
            // draw.
            if (candidate.isRunning) {
                candidate.cancel()
            }
        }
        goHome()
    }

    private fun tryStartVisitScript(): Boolean {
        // ROAD always qualifies, TREE qualifies on a further 80% roll and BACKYARD on a 10% roll.
        // Any other place kind returns false.
        if (terrain.placeKind() != LevelId.ROAD && !(terrain.placeKind() == LevelId.TREE && Random.nextFloat() < 0.8f) && !(terrain.placeKind() == LevelId.BACKYARD && Random.nextFloat() < 0.1f)) return false
        val activity = VisitActivity(this, terrain)
        activity.chooseVariant()
        // The activity is set before the free check and cleared again when the place is taken.
        setActivity(activity)
        if (terrain.isFree(activity.activityId)) {
            occupyPlace(activity.activityId)
            activity.prepare()
            // prepare runs only after the place is occupied. The finish callback releases the
            // place and clears the activity.
            runScript(ParticipantScript(activity.Participant())) {
                onVisitScriptFinished(it)
            }
            return true
        }
        setActivity(null)
        return false
    }

    private fun onVisitScriptFinished(script: AsyncTask) {
        releasePlace()
        setActivity(null)
    }

    private fun tryStartRoadScript(): Boolean {
        // Road activities happen only on ROAD places.
        if (terrain.placeKind() != LevelId.ROAD) return false
        val activity = RoadActivity(this, terrain)
        activity.chooseVariant()
        setActivity(activity)
        if (terrain.isFree(activity.activityId)) {
            occupyPlace(activity.activityId)
            runScript(ParticipantScript(activity.Participant())) {
                onRoadScriptFinished(it)
            }
            return true
        }
        setActivity(null)
        return false
    }

    private fun onRoadScriptFinished(script: AsyncTask) {
        releasePlace()
        setActivity(null)
    }

    private fun tryStartPlayScript(): Boolean {
        // ROAD and TREE always qualify, BENCH on an 80% roll and BACKYARD on a 10% roll.
        if (terrain.placeKind() != LevelId.ROAD && terrain.placeKind() != LevelId.TREE && !(terrain.placeKind() == LevelId.BENCH && Random.nextFloat() < 0.8f) && !(terrain.placeKind() == LevelId.BACKYARD && Random.nextFloat() < 0.1f)) return false
        val activity = DogSausageActivity(this, gameState.dog)
        // Unlike the visit, this is prepared before the place check, so it is prepared even when
        // the place turns out to be taken.
        activity.prepare()
        setActivity(activity)
        if (terrain.isFree(activity.activityId)) {
            occupyPlace(activity.activityId)
            runScript(ParticipantScript(activity.GrandpaPart())) {
                onPlayScriptFinished(it)
            }
            return true
        }
        setActivity(null)
        return false
    }

    private fun onPlayScriptFinished(script: AsyncTask) {
        releasePlace()
        setActivity(null)
    }

    /**
     * At stage 0 he runs action 3 if the satisfaction normalized over 0.1 to 0 exceeds 0.5,
     * otherwise action 0, and satisfaction is set to 0.05. At other stages he runs action 5 in
     * winter or 4 otherwise, and satisfaction drops by 0.1 but not below 0.05. For example, 0.3
     * becomes 0.2 and 0.12 becomes 0.05.
     */
    fun updateMood() {
        if (isReleaseRequested) return
        val script = if (needs.stage() == 0) {
            val neediness = MathUtil.normalize(needs.satisfaction(), 0.1f, 0f)
            if (neediness > 0.5f) GrandpaSingleAction(3) else GrandpaSingleAction(0)
        } else {
            if (landscape.context.seasonState.isWinter()) GrandpaSingleAction(5) else GrandpaSingleAction(4)
        }
        if (needs.stage() == 0) needs.setSatisfaction(0.05f)
        else needs.setSatisfaction(max(0.05f, needs.satisfaction() - 0.1f))
        runScript(script)
    }

    /**
     * Does nothing before start(). After that, needs advance by timeMs and updateActivity runs on
     * every call.
     */
    override fun updateFrame(timeMs: Float) {
        if (!started) return
        needs.update(timeMs)
        updateActivity()
    }

    /**
     * The speed curve falls from walkSpeed at 0 to zero at 0.6, the same point where
     * getGroundSpeed's end ramp reaches zero. If walk/end is missing it tries walk/end_left. If
     * that is missing too, walk/end_right is used without a check. The computed duration is
     * multiplied by 4.
     */
    override fun getAnimationDuration(animName: String): Float {
        if (animName == "walk/end") {
            val speedCurve = MathUtil.slope(
                Vector2(0f, walkSpeed),
                Vector2(0.6f, 0f),
            )
            var anim = animName
            if (!spine.state.hasAnimation(anim)) {
                anim = "walk/end_left"
            }
            val name = if (!spine.state.hasAnimation(anim)) "walk/end_right" else anim
            return computeDuration(name, walkSpeed * speedMultiplier, speedCurve) * 4f
        }
        return super.getAnimationDuration(animName)
    }

    /**
     * Checks run in this order: season, sky, temperature, feels-like, minute of day, tiredness,
     * precipitation and storm. An empty skies list allows any sky. Temperature checks are skipped
     * when no value is provided, and feels-like falls back to the plain temperature.
     */
    private fun canRunScript(script: ScriptSpineActor): Boolean {
        val requirement = checkNotNull(availableScripts[script.scriptId])
        val allowedTemperatures = requirement.temperatureRange.min..requirement.temperatureRange.max
        val allowedFeelsLike = requirement.temperatureRange.min..requirement.temperatureRange.max
        val weather = landscape.context.weather()
        val minute = TimeUtil.minuteOfDay(landscape.context.clock.localTime())
        val sky = landscape.context.weather().sky
        val clouds = sky.clouds.id()
        val precipitation = sky.precipitation
        val feelsLike = if (weather.derived.feelsLike.isProvided()) weather.derived.feelsLike else weather.temperature
        if (!requirement.seasons.contains(landscape.context.calendar().season())) return false
        if (requirement.skies.isNotEmpty() && !requirement.skies.contains(clouds)) return false
        if (weather.temperature.isProvided() && weather.temperature.value() !in allowedTemperatures) return false
        if (feelsLike.isProvided() && feelsLike.value() !in allowedFeelsLike) return false
        if (minute !in requirement.timeRange) return false
        if (!requirement.allowedWhenTired && needs.isTired()) return false
        if (!requirement.allowedInPrecipitation && precipitation.isFalling()) return false
        if (!requirement.allowedInStorm && sky.isStormy()) return false
        return true
    }

    /**
     * Draws a 100 by 5 background quad centred on x at 1.3 hit-rect heights up (0 when there is no
     * hit rect), with a white child bar of the same size named mood_indicator. The bar is added to
     * the game container, and isVisible here is the grandpa's own property.
     */
    private fun createMoodIndicator() {
        val moodBar = Quad()
        moodBar.width = 100f
        moodBar.height = 5f
        moodBar.x = -50f
        moodBar.y = (hitRect?.height ?: 0f) * -1.3f
        moodBar.color = 0
        gameState.getContainer().addChild(moodBar)

        val bar = Quad()
        bar.name = "mood_indicator"
        bar.width = moodBar.width
        bar.height = moodBar.height
        bar.x = 0f
        bar.y = 0f
        bar.color = 0xffffff
        moodBar.addChild(bar)
        isVisible = false
    }

    private fun pickRandomScript(): ScriptSpineActor? {
        // Stage 0 draws only from the two-entry short list.
        return if (needs.stage() == 0) createShortScriptList() else createScriptList()
    }

    private fun createShortScriptList(): GrandpaBase {
        // Equal weights: single actions 0 and 3.
        val choice = WeightedChoice(
            1f to GrandpaSingleAction(0),
            1f to GrandpaSingleAction(3),
        )
        return choice.pick()
    }

    private fun createScriptList(): ScriptSpineActor? {
        // Lambdas are used so that only the picked script is built. The chicken entry, weighted
        // 100, outweighs all the others combined. It often yields null when no chicken is loaded
        // or in winter, and that only costs one attempt. Coffee goes up to 9 when he wants coffee
        // and point variant 0 goes up to 9 when he wants the bench.
        val choice = WeightedChoice<() -> ScriptSpineActor?>(
            1f to { GrandpaWaveScene(0) },
            1f to { GrandpaWaveScene(1) },
            1f to { GrandpaPetScene(false) },
            1f to { GrandpaPetScene(true) },
            1f to { GrandpaNoopScene() },
            1f to { GrandpaSleepScene() },
            1f to { GrandpaWanderScene() },
            1f to { GrandpaYawnScene() },
            1f to { GrandpaBenchScene(0) },
            0.4f to { GrandpaTalkScene() },
            (if (needs.wantsBench()) 9f else 1f) to { GrandpaBenchScene(0) },
            1f to { GrandpaShamanScene() },
            1f to { GrandpaAppleTreeScene() },
            1f to { GrandpaDiggingScene() },
            1f to { GrandpaPlantScene(random.nextInt(2)) },
            1f to { GrandpaHelloScene() },
            1f to { GrandpaLaughScene() },
            1f to { GrandpaWalkAroundScene() },
            1f to { GrandpaBlinkScene() },
            (if (!needs.wantsCoffee()) 0.1f else 9f) to { GrandpaCoffeeScene() },
            1f to { createHorseEntry() },
            1f to { GrandpaPigPursuitScene() },
            100f to { chooseChickenScript() },
            1f to { createSeasonalActivity() },
            1f to { GrandpaWaveScene(2) },
            1f to { GrandpaBenchScene(3) },
            1f to { GrandpaBenchScene(1) },
            1f to { GrandpaBenchScene(2) },
        )
        // Only the picked lambda is invoked, so only one script object is built per draw.
        return choice.pick().invoke()
    }

    /**
     * Winter gives the woodcutter and any other season gives the mow scene, both with the given
     * start delay.
     */
    fun createSeasonalActivity(delay: Int = 0): GrandpaBase {
        return if (landscape.context.calendar().season() == "winter") {
            WoodcutterActivity().apply { setStartDelay(delay) }
        } else {
            MowScene().apply { setStartDelay(delay) }
        }
    }

    private fun chooseChickenScript(): GrandpaBase? {
        // Chicken scenes are never offered in winter or when no loaded chicken is in the scene.
        if (!isChickenNearby()) return null
        // Counts chickens per breedId. An empty flock has no maximum and returns null.
        val breedCounts = mutableMapOf<Int, Int>()
        gameState.chickenFlock.each { countBreed(breedCounts, it) }
        // On a tie, maxByOrNull keeps the first breed met in flock order, because mutableMapOf
        // keeps insertion order.
        val mostCommonBreed = breedCounts.entries.maxByOrNull { it.value } ?: return null
        return when (mostCommonBreed.key) {
            25 -> GrandpaSingleAction(1)
            else -> GrandpaBenchChickenScene()
        }
    }

    private fun countBreed(breedCounts: MutableMap<Int, Int>, chicken: Chicken) {
        breedCounts[chicken.breedId()] = (breedCounts[chicken.breedId()] ?: 0) + 1
    }

    private fun createHorseEntry(): ScriptSpineActor? {
        // Returns null while the horse is busy, which costs one attempt in updateActivity.
        if (gameState.horse.isBusy()) return null
        return gameState.horse.createScript(true)
    }

    fun isScriptBlocking(): Boolean {
        if (isReleaseRequested) return false
        // Only a running ParticipantScript blocks. A pending release never blocks.
        val current = currentScript ?: return false
        return current is ParticipantScript && current.isRunning
    }

    /**
     * False while a participant script blocks, when there is no script, or when the script is not
     * a GrandpaBase. True for single actions in the wait, look or rest states, and for any
     * GrandpaBase in the home-in or home-out state.
     */
    fun isInterruptible(): Boolean {
        if (isScriptBlocking()) return false
        val current = currentScript ?: return false
        val grandpaScript = current as? GrandpaBase ?: return false
        if (grandpaScript is GrandpaSingleAction && listOf<KClass<*>>(
                GrandpaSingleAction.WaitState::class,
                GrandpaSingleAction.LookState::class,
                GrandpaSingleAction.RestState::class,
            ).contains(grandpaScript.scriptController.stateType)
        ) {
            return true
        }
        return listOf<KClass<*>>(HomeInScript::class, HouseTransition.HomeOutState::class)
            .contains(grandpaScript.scriptController.stateType)
    }

    private fun isWinterSeason(): Boolean {
        return context.seasonState.isWinter()
    }

    private fun isChickenNearby(): Boolean {
        if (isWinterSeason()) return false
        val parent = gameState.getContainer()
        // Only the first child whose name hash matches is examined. If it is not a
        // SpineLandscapeActor, the loop still stops and the result is false.
        val chickenHash = NameHash.of("chicken")
        var chicken: SpineLandscapeActor? = null
        for (child in parent.children) {
            if (child.nameHash != chickenHash) continue
            chicken = child as? SpineLandscapeActor
            break
        }
        if (chicken == null) return false
        return chicken.spine.isLoaded()
    }

    /**
     * WEST has five skins and other regions have six.
     */
    private fun skinNames(): List<String> {
        return if (villageLandscape.location.region == VillageLocation.Region.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }
    }

    /**
     * Works only in edit mode. The index advances before use, so the first tap shows entry 1. In
     * WEST, index 4 becomes 5, wraps to 0 and shows american.
     */
    private fun onTap(e: RsMotionEvent) {
        if (!gameState.isEditMode) return
        skinIndex++
        val skins = skinNames()
        skinIndex %= skins.size
        spine.skeleton.setSkin(skins[skinIndex])
        spine.skeleton.setToSetupPose()
    }

    private fun loadAvailableScripts() = ScriptRequirements.load()

    override fun createHomeInState(): HouseTransition.HomeInState {
        return HomeInScript(this)
    }

    /**
     * Progress is clamped to 0..1 for the walk cases, but super receives the unclamped value.
     * walk/start scales walkSpeed by the square root of t, so t = 0.25 gives half speed. The end
     * animations subtract walkSpeed times t, so t = 0.5 also gives half speed.
     */
    override fun getGroundSpeed(name: String, progress: Float): Float {
        val p = progress.coerceIn(0f, 1f)
        return when (name) {
            "walk/start" -> {
                val t = MathUtil.normalize(p, 4f / 30f, 1f)
                walkSpeed * t.pow(0.5f)
            }
            "walk/end",
            "walk/end_right",
            "walk/end_left" -> {
                val t = MathUtil.normalize(p, 0f, 0.6f)
                walkSpeed - walkSpeed * t
            }
            else -> {
                super.getGroundSpeed(name, progress)
            }
        }
    }

    override fun getHomeOutAnimation(variant: Int): Pair<String, String> {
        // Mood 1 picks the happy animation, 2 the sad one and any other value the neutral one. If
        // the skeleton lacks the chosen animation, plain home_out is used instead.
        var name = when (needs.mood()) {
            1 -> "home_out/homeout_happy"
            2 -> "home_out/homeout_sad"
            else -> "home_out/home_out"
        }
        if (!spine.state.hasAnimation(name)) {
            name = "home_out"
        }
        val happyHomeOut = GrandpaAssets.homeOutAnimations[0]
        val sadHomeOut = GrandpaAssets.homeOutAnimations[1]
        // The door animation is matched against GrandpaAssets.homeOutAnimations entries 0 and 1.
        // If the door controller lacks the result, open_home_out is used.
        val doorName = when (name) {
            happyHomeOut -> "open_home_out_happy"
            sadHomeOut -> "open_home_out_sad"
            else -> "open_home_out"
        }
        val doorName2 = if (gameState.doorController.hasAnimation(doorName)) doorName else "open_home_out"
        return Pair(name, doorName2)
    }

    fun playSnoreScript(delay: Int) {
        runScript(GrandpaWaveScene(2).apply { setStartDelay(delay) })
    }

    fun playCoffeeScript(delay: Int) {
        runScript(GrandpaCoffeeScene().apply { setStartDelay(delay) })
    }

    fun playSmokeScript(delay: Int) {
        runScript(GrandpaAppleTreeScene().apply { setStartDelay(delay) })
    }

    fun playPlantScript(variant: Int, delay: Int = 0) {
        runScript(GrandpaPlantScene(variant).apply { setStartDelay(delay) })
    }

    fun playPointScript(variant: Int, delay: Int = 0) {
        runScript(GrandpaBenchScene(variant).apply { setStartDelay(delay) })
    }

    fun playActivityScript(delay: Int) {
        runScript(createSeasonalActivity(delay))
    }

    fun playWalkAroundScript(delay: Int) {
        runScript(GrandpaWalkAroundScene().apply { setStartDelay(delay) })
    }

    fun playHandClapScript(delay: Int = 0) {
        runScript(GrandpaHandClapScene().apply { setStartDelay(delay) })
    }

    fun playReadScript(delay: Int = 0) {
        runScript(GrandpaDiggingScene().apply { setStartDelay(delay) })
    }

    fun playTalkScript(delay: Int) {
        runScript(GrandpaTalkScene().apply { setStartDelay(delay) })
    }

    fun playPatCakeScript() {
        runScript(GrandpaPigPursuitScene())
    }

    fun playWaveScript(delay: Int) {
        runScript(GrandpaHelloScene().apply { setStartDelay(delay) })
    }

    fun playEatScript(delay: Int) {
        runScript(GrandpaShamanScene().apply { setStartDelay(delay) })
    }

    fun playAnimationScript(animation: String, delay: Int = 0) {
        runScript(GrandpaSingleAnimation(animation).apply { setStartDelay(delay) })
    }

    fun playLaughScript(delay: Int) {
        runScript(GrandpaLaughScene().apply { setStartDelay(delay) })
    }

    fun playYawnScript(delay: Int) {
        runScript(GrandpaYawnScene().apply { setStartDelay(delay) })
    }

    fun playPetScript(isPetting: Boolean, delay: Int = 0) {
        runScript(GrandpaPetScene(isPetting).apply { setStartDelay(delay) })
    }

    fun playCareScript(delay: Int = 0) {
        runScript(GrandpaCareScene(needs).apply { setStartDelay(delay) })
    }

    fun playIdleScript() {
        runScript(WalkAroundHouseScene())
    }

    fun playNoopScript(delay: Int = 0) {
        runScript(GrandpaNoopScene().apply { setStartDelay(delay) })
    }

    fun playStretchScript(delay: Int) {
        runScript(GrandpaWanderScene().apply { setStartDelay(delay) })
    }

    fun playSleepScript(delay: Int = 0) {
        runScript(GrandpaSleepScene().apply { setStartDelay(delay) })
    }

    fun playRandomScript(delay: Int) {
        // The wave variant comes from randomIndexer.next(3).
        val variant = randomIndexer.next(3)
        runScript(GrandpaWaveScene(variant).apply { setStartDelay(delay) })
    }

    /** Starts [script] with [flags] (flag 1: he is at the scene's spot already). */
    private fun play(script: GrandpaBase, flags: Int = 0) {
        // flags are set before runScript, and callers that pass none get 0.
        script.flags = flags
        runScript(script)
    }

    /** Starts one of his own scripts that weather and time allow, picked as in his life. */
    fun playActivity() {
        // Up to 64 picks. Picks that are not GrandpaBase or fail canRunScript are skipped. The
        // fallback seasonal activity runs without any requirement check.
        repeat(64) {
            val script = pickRandomScript()
            if (script is GrandpaBase && canRunScript(script)) return runScript(script)
        }
        runScript(createSeasonalActivity())
    }

    fun playWorkout(flags: Int) = play(GrandpaWorkoutScene(), flags)

    fun playThinking(flags: Int) = play(GrandpaThinkingScene(), flags)

    fun playSwim(duck: Boolean) = play(GrandpaSwimScene(duck))

    fun playSunbathe(flags: Int) = play(GrandpaSunbatheScene(), flags)

    fun playArtist(variant: Int) = play(GrandpaArtist(variant))

    /** Variant 1 of the artist: he paints grandma as Mona Lisa. */
    fun playGrandpaMona() = play(GrandpaArtist(1))

    fun paintPortrait(variant: Int, flags: Int) = play(GrandpaArtist(variant), flags)

    fun playScythe() = play(app.grandpa.MowScene())

    fun playBucket() = play(GrandpaBucketScene())

    fun playAxe() = play(app.grandpa.WoodcutterActivity())

    fun playSki(flags: Int) = play(GrandpaSkiScene(), flags)

    fun playSkating(flags: Int) = play(GrandpaSkatingScene(), flags)

    fun playSleigh(flags: Int) = play(GrandpaSingleAnimation("sleigh/idle"), flags)

    /**
     * toInt keeps the bits, so a UInt above Int.MAX_VALUE becomes a negative flags value.
     */
    fun playCup(flags: UInt) = play(GrandpaCupScene(), flags.toInt())

    fun playYoga(flags: Int) = play(GrandpaYogaScene(), flags)

    /** The shaman dance with the tambourine. */
    fun playTambourine(flags: Int) = play(GrandpaShamanScene(), flags)

    /** On the bench with a hobby: 1 guitar, 2 balalayka, 3 book. */
    fun playHobby(variant: Int, flags: Int) = play(app.grandpa.GrandpaBenchScene(variant), flags)

    fun playBench(variant: Int) = play(app.grandpa.GrandpaBenchScene(variant))

    fun playTree(flags: Int) = play(GrandpaAppleTreeScene(), flags)

    fun playMushroom(flags: Int) = play(MushroomScene(), flags)

    fun playPigChase() = play(app.grandpa.GrandpaPigPursuitScene())

    fun playKite() = play(GrandpaKiteScene())

    fun playTurns() = play(GrandpaTurnsScene())

    fun playFishing(flags: Int) = play(FishingActivity(), flags)

    companion object {
        // applyInitialSkin shows the season slots only for skins listed here.
        private val seasonSkins = arrayOf(
            "sport", "sport2",
            "winter", "winter2", "winter_american"
        )

        val idleAnimations = arrayOf(
            "joy/joy",
            "joy/joy2",
            "joy/joy3",
        )
    }

    /**
     * Chooses the home-in animation and the matching door animation, sets a minimum duration by
     * scene, and for scenes 2 and 3 adds the pig or grandma side scene.
     */
    class HomeInScript(private val grandpa: Grandpa) : HouseTransition.HomeInState() {
        /**
         * Scenes 1 to 3 are used only when no release is requested and the skeleton has the
         * animation. Scenes 2 and 3 share the grandpa animation and differ only in the door.
         * Otherwise he uses home_in/direct, or plain home_in if that is missing, with
         * open_home_in.
         */
        private fun getHomeInAnimation(scene: Int): Pair<String, String> {
            val state = grandpa.spine.state
            if (!grandpa.isReleaseRequested) {
                if (scene == 2 && state.hasAnimation("home_in/scene_pig2")) {
                    return Pair("home_in/scene_pig2", "open_scene_pig2")
                } else if (scene == 1 && state.hasAnimation("home_in/scene")) {
                    return Pair("home_in/scene", "open_home_in_scene")
                } else if (scene == 3 && state.hasAnimation("home_in/scene_pig2")) {
                    return Pair("home_in/scene_pig2", "open_with_pan")
                }
            }
            val home = if (!state.hasAnimation("home_in/direct")) "home_in" else "home_in/direct"
            return Pair(home, "open_home_in")
        }

        override fun onEnter() {
            grandpa.direction = DirectionUtils.LEFT
            val villageGame = grandpa.gameState

            // Scenes 0, 1 and 2 come from this roll. Scene 3 is reached only when the door pairing
            // comes from preset.
            val scene = if (isSceneAllowed() && !grandpa.isReleaseRequested) Random.nextInt(3) else 0
            // Throws if the door controller has no actor.
            val doorActor = checkNotNull(villageGame.doorController.actor)
            val doorPosition = doorActor.worldPositionXZ
            // When a preset is given, the animations come from it, but the minimum duration and
            // side scene still follow the rolled scene.
            val animations = preset ?: getHomeInAnimation(scene)
            // Scene 1 lasts at least 3, scenes 2 and 3 at least 286/30 (about 9.53), and the rest
            // at least 1.
            val minDuration = when (scene) {
                1 -> 3f
                2 -> 286 / 30f
                3 -> 286 / 30f
                else -> 1f
            }
            setMinDuration(minDuration)
            val entry = setActorAnimation(getScript().actor, 0, animations.first, queue = false)
            val doorEntry = villageGame.doorController.animate(animations.second, getScript().timeScale)
            // The grandpa and door entries are paired only when both animations started.
            if (entry != null && doorEntry != null) {
                getScript().trackedEntries.add(Pair(entry, doorEntry))
            }
            when (scene) {
                2 -> {
                    val pig = villageGame.pig
                    pig.isVisible = true
                    pig.direction = DirectionUtils.RIGHT
                    pig.setFlipX(false)
                    pig.worldX = grandpa.worldX
                    pig.worldY = grandpa.worldY
                    // Index 1 of the XZ position is the door's Z, so the pig is placed one unit
                    // beyond it.
                    pig.worldZ = doorPosition.values()[1] + 1f
                    pig.spine.isPlaying = true
                    val dice = Random.Default
                    // The upper bound is exclusive, so the voice file is pig3, pig4 or pig5.
                    val voiceNumber = dice.nextInt(3, 6)
                    // The delay evaluates to 4000.
                    getScript().soundPlayer.loadVillageSoundDelayed(120 * 1000L / 30L, "pig" + voiceNumber + ".ogg")
                    val pigAnimation = listOf("scene/open_door", "scene/open_door2").random(dice)
                    val pigEntry = pig.spine.setAnimation(0, pigAnimation, false, true)
                    pigEntry.timeScale = getScript().timeScale
                    // The pig hides itself when its door animation completes.
                    pigEntry.runOnComplete { pig.isVisible = false }
                    if (entry != null) {
                        getScript().trackedEntries.add(Pair(entry, pigEntry))
                    }
                    pig.spine.update(0f)
                }
                3 -> {
                    val grandma = villageGame.grandma
                    grandma.direction = DirectionUtils.RIGHT
                    grandma.runScript(object : GrandmaScript("pan") {
                        override fun onStart() {
                            // Grandma waits 4100 first, then appears 5 to the right of the door on
                            // X and 1 beyond it on Z.
                            enqueueDelay(4100L)
                            grandma.appear()
                            grandma.setWorldPositionXZ(Vector2(doorPosition.values()[0] + 5f, doorPosition.values()[1] + 1f))
                            addPlayAnimation("door_open/pan")
                            finish()
                        }
                    })
                }
            }

            villageGame.doorController.play("idle", 1f, true)
        }
    }

}
