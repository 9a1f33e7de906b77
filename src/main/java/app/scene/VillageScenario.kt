/*
 * Stages village scenes on the landscape and characters that a VillageLifePart owns. playShot
 * builds a still frame: every character is posed on a stopped animation track at a set time, and
 * the new-year shot also sets camera, tint and house state. playTrack starts each season's scripts
 * and then configures the landscape mixer's track. Almost all character work runs inside loadThen
 * callbacks, so it runs when each character is ready rather than at call time. The winter jump
 * runs from a DelayTask callback, and grandma's autumn milking waits for the cow to load first.
 */
package app.scene

import app.spine.actor.SpineLandscapeActor
import app.grandpa.FishingActivity
import app.grandpa.JumpScript
import app.grandpa.RunThroughScript
import app.grandpa.AutumnLeavesScript
import app.village.cat.CatFeedScript
import app.village.cat.CatGiveItemScript
import dog.DogDrinkScript
import dog.DogRestScript
import dog.GrandpaDogScript
import app.cow.FarGrazeTask
import app.util.BitUtil
import rs.core.task.DelayTask
import app.grandma.HerdFoodScript
import app.grandma.InstantMilkScript
import math.Vector2
import app.navigation.Navigation
import app.flags.SceneFlags
import care.GrandpaAssets
import color.ColorTransform
import app.horse.FarWalkScript
import horse.HorseScript
import util.DirectionUtils

class VillageScenario(
    private val life: VillageLifePart,
) {
    /**
     * Casts on every access, so a landscape of another type throws ClassCastException here.
     */
    val landscape: HouseLandscape
        get() = life.getLandscape() as HouseLandscape

    val navigation: Navigation
        get() = life.navigation

    /**
     * An unknown shotId matches no branch and changes nothing.
     */
    fun playShot(shotId: String) {
        when (shotId) {
            "village_new_year" -> setupNewYearShot()
            "village_summer" -> setupSummerShot()
        }
    }

    /**
     * An unknown trackId starts no scripts, but the mixer below is still configured.
     */
    fun playTrack(trackId: String) {
        when (trackId) {
            "summer" -> setupSummerTrack()
            "autumn" -> setupAutumnTrack()
            "winter" -> setupWinterTrack()
        }

        this.landscape
            .root()
            .mixer()
            .track()
            .also { mixer ->
                mixer.setAutumn(trackId == "autumn")
                mixer.setSpeed(0.16f)
                mixer.setRange(250f)
                mixer.setStrength(0.5f)
            }
    }

    private fun setupNewYearShot() {
        SceneFlags.newYearReady = true

        // Throws IllegalStateException when the snowman spine is null, before any scene state is
        // changed.
        val snowman = checkNotNull(life.snowmanSpine)
        // The snowman is placed only when it is not yet attached, so calling this again does not
        // place it twice.
        if (snowman.parent == null) {
            life.spineHelper.placeSnowman(life.snowmanSpine)
        }

        this.landscape.context.also {
            it.settings.volume.setLevel(0.25)
            it.colors.setColor(0x6C798A)
        }

        this.landscape.camera().focus().also { focus ->
            val x = 0.68f * focus.width()
            val y = focus.height() - (100 * this.landscape.camera().scale())
            focus.position = Vector2(x, y)
            focus.fov = 60f
            focus.update()
            focus.apply()
        }

        life.tree.isVisible = false

        snowman.playing = false

        // Relies on placement having attached the snowman to a SpineLandscapeActor. A null parent
        // fails checkNotNull, and a parent of another type fails the cast.
        val snowmanActor = checkNotNull(snowman.parent as SpineLandscapeActor?)
        snowmanActor.direction = DirectionUtils.RIGHT
        snowmanActor.x = snowmanActor.x + 40f
        snowmanActor.y = snowmanActor.y + 0f
        // The actor-level transform is turned off, and the tint below is set on the spine object
        // instead.
        snowmanActor.setColorTransformEnabled(false)

        snowman.requestColorTransform().also { transform ->
            ColorTransform.applyTint(transform, 0x8085A3, 1f)
            snowman.setColorTransform(transform)
        }

        this.landscape.newYearTree.apply {
            setOffsetX(550f)
            setOffsetY(690f)
        }

        this.landscape.house.apply {
            // Every house item is enabled and deactivated first, so only indices 0, 2 and 3 end up
            // active. The list needs at least four items, or the indexing throws.
            items().forEach {
                it.part.apply {
                    enabled = true
                    isActive = false
                }
            }

            items()[0].part.isActive = true
            items()[2].part.isActive = true
            items()[3].part.isActive = true
        }

        this.landscape.foreground.setDepth(60f)

        // Copy, so that the navigation node itself is not moved
        val pos = Vector2(navigation.getNode(0).getPosition())
        // The second component is used as worldZ below, so every character placed from pos stands
        // 50 units further along Z than node 0.
        pos.data()[1] = pos.data()[1] + 50f

        // People and animals share these two tints so that each group matches in the shot.
        val peopleTint = 0xB0B0B0
        val animalTint = 0xA9A48F

        life.grandpa.loadThen {
            val spine = it.spineObject
            // Every season slot gets the same eight-value array, four ones followed by four zeros.
            for (slot in GrandpaAssets.seasonSlots) {
                spine.setSlotColorTransform(
                    slot,
                    floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
                )
            }
            it.spineObject.skeleton.setSkin("winter2")
            // Resets the skeleton after the skin change so that the new skin's setup pose is
            // shown.
            spine.skeleton.setToSetupPose()

            // Grandpa stands 80 units left of grandma at the same Z. He faces right and she faces
            // left, so they face each other.
            it.worldX = pos.data()[0] - 80f
            it.worldZ = pos.data()[1]
            it.direction = DirectionUtils.RIGHT

            // The track is stopped and then moved to a fixed time, so it holds one pose. The time
            // is written as a frame number over 30, here 124/30, about 4.13.
            spine.setAnimation(
                0,
                "patty_cake/confused",
                false
            ).also { track ->
                track.stop()
                track.trackTime = 124f / 30f
            }

            spine.requestColorTransform().also { transform ->
                ColorTransform.applyTint(transform, peopleTint, 1f)
                spine.setColorTransform(transform)
            }
        }

        life.grandma.loadThen {
            it.spineObject.skeleton.setSkin("winter")
            it.worldX = pos.data()[0]
            it.worldZ = pos.data()[1]
            it.direction = DirectionUtils.LEFT

            val spine = it.spineObject
            spine.setAnimation(
                0,
                "patty_cake/confused",
                false
            ).also { track ->
                track.stop()
                track.trackTime = 124f / 30f
            }

            spine.requestColorTransform().also { transform ->
                ColorTransform.applyTint(transform, peopleTint, 1f)
                spine.setColorTransform(transform)
            }
        }

        life.dog.loadThen {
            // Uses the unshifted node 13, so the dog sits 90 left of it and 540 back on Z.
            val dogPos = navigation.getNode(13).getPosition()
            it.worldX = dogPos.data()[0] - 90f
            it.worldZ = dogPos.data()[1] - 540f
            it.isVisible = true
            it.direction = DirectionUtils.LEFT

            val spine = it.spineObject
            spine.setAnimation(
                0,
                "idle/howls",
                false
            ).also { track ->
                track.stop()
                track.trackTime = 56f / 30f
            }

            spine.requestColorTransform().also { transform ->
                ColorTransform.applyTint(transform, animalTint, 1f)
                spine.setColorTransform(transform)
            }
        }

        life.cat.loadThen {
            // Cat x is node 0 minus 140, which puts it 60 left of grandpa. Its Z is node 0 plus
            // 50, the same as the people.
            val catPos = navigation.getNode(0).getPosition()
            it.worldX = catPos.data()[0] - 140f
            it.worldZ = catPos.data()[1] + 50f
            it.direction = DirectionUtils.RIGHT

            val spine = it.spineObject
            spine.setAnimation(
                0,
                "sit/sit_lick_front_start",
                false
            ).also { track ->
                track.stop()
                // Zero holds the pose at the very start of the animation.
                track.trackTime = 0f / 30f
            }

            spine.requestColorTransform().also { transform ->
                ColorTransform.applyTint(transform, animalTint, 1f)
                spine.setColorTransform(transform)
            }
        }
    }

    private fun setupSummerShot() {
        // Grandpa and grandma share node 34 and sit 65 forward on Z. Their x positions differ only
        // by the offset benchController gives each actor.
        life.grandpa.loadThen {
            val pos = navigation.getNode(34).getPosition()
            it.worldX = pos.data()[0] + life.benchController.offsetFor(it)
            it.worldZ = pos.data()[1] + 65f
            it.isVisible = true
            it.direction = DirectionUtils.LEFT

            it.spineObject.setAnimation(
                0,
                "bench/bench_sleep_start",
                false
            ).also { track ->
                track.stop()
                track.trackTime = 60f / 30f
            }
        }

        life.grandma.loadThen {
            val pos = navigation.getNode(34).getPosition()
            it.worldX = pos.data()[0] + life.benchController.offsetFor(it)
            it.worldZ = pos.data()[1] + 65f
            it.isVisible = true
            it.direction = DirectionUtils.LEFT

            it.spineObject.setAnimation(
                0,
                "bench/idle",
                false
            ).also { track ->
                track.stop()
                track.trackTime = 0f / 30f
            }
        }

        life.dog.loadThen {
            val pos = navigation.getNode(5).getPosition()
            it.worldX = pos.data()[0] + 180f
            it.worldZ = pos.data()[1]
            it.isVisible = true
            it.direction = DirectionUtils.LEFT

            it.spineObject.setAnimation(
                0,
                "idle/lie_default",
                false
            ).also { track ->
                track.stop()
                track.trackTime = 0f / 30f
            }
        }

        life.cat.loadThen {
            // The cat takes the node position as a whole instead of adding offsets.
            it.worldPositionXZ = navigation.getNode(8).getPosition()
            it.isVisible = true
            it.direction = DirectionUtils.RIGHT

            it.spineObject.setAnimation(
                0,
                "idle/tree_idle",
                false
            ).also { track ->
                track.stop()
                track.trackTime = 0f / 30f
            }
        }

        life.cow.loadThen {
            val pos = navigation.getNode(42).getPosition()
            it.worldX = pos.data()[0] + 150f
            it.worldZ = pos.data()[1]
            it.isVisible = true
            it.direction = DirectionUtils.LEFT

            val spine = it.spineObject
            // The cow's tint comes from the terrain's "ground" setting at the cow's distance in
            // meters, and is applied before the pose is set.
            spine.requestColorTransform().also { transform ->
                this.landscape.camera().terrain().applyGround(
                    transform,
                    it.distanceMeters,
                    "ground"
                )
                spine.applyColorTransform()
            }

            spine.setAnimation(
                0,
                "pasture/default_head_pinching_grass",
                false
            ).also { track ->
                track.stop()
                track.trackTime = 0f / 30f
            }
        }
    }

    private fun setupSummerTrack() {
        // The skin override is set before the fishing script runs, and the script is set to catch
        // "goldenFish".
        life.grandpa.loadThen {
            life.grandpa.setSkinOverride(
                "naked_flowers"
            )

            val script = FishingActivity()
            script.flags = 1
            script.fishKind = "goldenFish"
            life.grandpa.runScript(script)
        }

        life.grandma.loadThen {
            HerdFoodScript(0).also {
                it.flags = 1
                life.grandma.runScript(it)
            }
        }

        life.dog.loadThen {
            // The dog is put 180 left of node 18 and 10 back before its script starts, so the
            // script begins from there.
            val pos = navigation.getNode(18).getPosition()
            it.worldX = pos.data()[0] - 180f
            it.worldZ = pos.data()[1] - 10f
            it.isVisible = true
            it.direction = DirectionUtils.RIGHT

            val script = GrandpaDogScript()
            life.dog.runScript(script)
        }

        life.cow.loadThen {
            val script = FarGrazeTask(0)
            script.setActionName("far_graze")
            life.cow.runScript(script)
        }
    }

    private fun setupWinterTrack() {
        life.grandpa.loadThen {
            // The delay is started before the run script. The jump's wait is counted from just
            // before the run begins, not from its end.
            val runThrough = RunThroughScript()
            runThrough.flags = 1
            runThrough.setActionName("run_through")

            // The jump follows the run after a fixed delay
            val delay = DelayTask(2700L)
            // The jump is started from the callback, so it runs only once the delay finishes.
            delay.onFinishCallbackFun = {
                val jump = JumpScript()
                jump.flags = 1
                jump.setActionName("jump")
                life.grandpa.runScript(jump)
            }
            delay.start()

            life.grandpa.runScript(runThrough)
        }

        life.grandma.loadThen {
            // Grandma gets only script flags here and no new script.
            life.grandma.setScriptFlags(BitUtil.mask(3))
        }

        life.dog.loadThen {
            val script = DogRestScript(0L)
            life.dog.runScript(script)
        }

        life.cat.loadThen {
            life.cat.runScript(CatFeedScript())
        }

        life.horse.loadThen {
            // The far-walk script is built with the horse's FAR_WALK value and given the action
            // name "far_walk".
            val script = FarWalkScript(HorseScript.FAR_WALK)
            script.setActionName("far_walk")
            life.horse.runScript(script)
        }
    }

    private fun setupAutumnTrack() {
        life.grandpa.loadThen {
            // Tracks are cleared first, so the leaves script starts with no earlier animation
            // still playing.
            life.grandpa.clearTracks()

            val script = AutumnLeavesScript(1)
            script.flags = 1
            script.setSeason("autumn")
            life.grandpa.runScript(script)
        }

        // Grandma starts milking once the cow is loaded
        life.cow.loadThen {
            // The grandma callback is registered only after the cow loads. If the cow never loads,
            // grandma never milks.
            life.grandma.loadThen {
                val script = InstantMilkScript()
                script.setActionName("instant_milk")
                script.flags = BitUtil.mask(3)
                life.grandma.runScript(script)
            }
        }

        life.cat.loadThen {
            life.cat.runScript(
                CatGiveItemScript()
            )
        }

        life.dog.loadThen {
            val script = DogDrinkScript()
            life.dog.runScript(script)
        }
    }
}
