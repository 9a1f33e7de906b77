package app.grandpa

import app.command.TurnCommand
import app.event.EventDispatcher
import math.Vector2
import app.command.AnimationEvent
import app.command.AnimationStart
import app.command.DelayCommand
import app.command.EndEvent
import app.command.MoveTask
import app.command.ResetEvent
import app.spine.actor.SpineLandscapeActor
import util.DirectionUtils
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.sqrt

class GrandpaDiggingScene : GrandpaBase("grandpa_digging"), EventDispatcher.EventListener {
    private var rainStarted = false
    private var fading = false
    private var digTarget = 0

    private var oilJet: SpineLandscapeActor? = null
    private var shovelTrack0 = false
    private var shovelTrack1 = false
    private var chestVisible = false

    private val animations = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )

    private val idleAnims = arrayOf("dig_hole", "idle", "oil_jet")
    private val startVariant = random.nextInt(2)

    private var targetPosition = Vector2(0f, 0f)
    private var lastWorldPos = Vector2(0f, 0f)

    override fun onSetup() {
        spine.setEnabled(true)
        landscape.setSpeedFunction { s, f -> digSpeed(s = s, f = f) }

        var offset = Vector2(0f)
        digTarget = listOf(36, 20).random()
        if (digTarget == 20) {
            // 99% of the vector from point 3 to the target, added to the target, so the end
            // position lies almost that same distance again beyond point 20.
            offset = navigation
                .point(digTarget).position()
                .subtract(navigation.point(3).position())
                .scale(0.99f)

            targetPosition = navigation
                .point(digTarget).position()
                .offsetBy(offset)
        } else {
            targetPosition = navigation.point(digTarget).position()
        }

        // When flag 1 is set, the hero is placed at the target directly and the walk-in script is
        // skipped.
        if (hasFlag(1)) {
            moveToPosition(targetPosition)
            if (digTarget == 20) {
                setDirection2(2)
            }
        } else {
            if (random.nextInt(5) == 0) {
                enqueueIdle()
                enqueueIntro(digTarget)
                enqueueTask(ShowSpadeTask(true))
                enqueueIdle()
            } else {
                enqueueTask(ShowSpadeTask(true))
                enqueueIdle()
            }

            if (grandpaState.isReady() && !spine.isHolding()) {
                enqueueTask(StretchAction())
            }

            // Target 20 is reached through point 3 with an offset move; any other target is
            // started from directly.
            if (digTarget == 20) {
                enqueueTask(AnimationStart(3))
                enqueueTask(
                    MoveTask(digTarget, MoveTask.MoveMode.MOVE_OFFSET).also {
                        it.setOffset(offset)
                    }
                )
            } else {
                enqueueTask(AnimationStart(digTarget))
            }

            enqueueTask(ResetEvent())
        }

        eventDispatcher.subscribe("rain", this)
    }

    override fun onStart() {
        super.onStart()
        attachSpine("chest", "animation", 1f)
        attachSpine("shovel", "animation", 1f)
        oilJet = attachSpine("diging_add", "oil_jet", hero.scale).also {
            it.setFlipState(1)
        }
    }

    override fun onUpdate(millis: Long) {
        super.onUpdate(millis)
        val oil = oilSpineObject()
        if (fading && oil != null) {
            // The oil fades linearly and reaches zero alpha after 9 seconds. Nothing here clamps
            // it below zero.
            oil.alpha -= millis / 1000f / 9f
        }
    }

    override fun enqueueActions() {
        val digging = listOf("diging/dig").contains(landscape.trackNames[0])
        when {
            // This ending is checked before every other branch, so rain or more than 180 seconds
            // always ends the scene, whatever the start variant.
            rainStarted || elapsedTime > 180f -> {
                enqueueTask(ActionTask("diging/dig_finish2"))
                enqueueTask(ShowSpadeTask(true))
                enqueueTask(MoveTask(digTarget, MoveTask.MoveMode.MOVE))
                enqueueTask(AnimationStart(2))
                enqueueTask(DelayCommand())
                enqueueTask(createFinalTask())
                enqueueTask(EndEvent())
            }

            startVariant == 1 -> {
                enqueueTask(ShowSpadeTask(false))
                enqueueTask(ActionTask("diging/dig_start2"))
                enqueueTask(BeginLineTask())
                enqueueTask(DigTask(10))
                val variant = random.nextInt(4)
                enqueueTask(DigDeepTask(variant = variant))
                enqueueTask(MoveTask(digTarget, MoveTask.MoveMode.MOVE))
                enqueueTask(AnimationStart(2))
                enqueueTask(DelayCommand())
                enqueueTask(createFinalTask())
                enqueueTask(EndEvent())
            }

            // Any startVariant other than 0 or 1 enqueues nothing here.
            startVariant != 0 -> Unit

            digging && random.nextInt(5) == 0 -> {
                enqueueTask(TreasureTask())
                enqueueTask(MoveTask(digTarget, MoveTask.MoveMode.MOVE))
                enqueueTask(AnimationStart(2))
                enqueueTask(DelayCommand())
                enqueueTask(createFinalTask())
                enqueueTask(EndEvent())
            }

            digging -> {
                // Sweat becomes less likely as the level rises: at level 0.75 the chance is
                // sqrt(0.25) = 0.5, and at level 1 it is zero.
                val remainingRatio = sqrt(1f - grandpaState.level())
                val sweat = random.nextFloat() < remainingRatio
                // Horizontal distance since the last BeginLineTask; a line longer than 125 units
                // in either direction makes the hero turn and begin a fresh line.
                val deltaX = hero.worldX - lastWorldPos.toArray()[0]
                when {
                    deltaX > 0f && abs(deltaX) > 125f -> {
                        if (sweat) {
                            enqueueTask(ActionTask("diging/dig_sweat"))
                        }
                        enqueueTask(TurnCommand(1))
                        enqueueTask(BeginLineTask())
                        enqueueTask(DigTask(10))
                    }

                    deltaX < 0f && abs(deltaX) > 125f -> {
                        if (sweat) {
                            enqueueTask(ActionTask("diging/dig_sweat"))
                        }
                        enqueueTask(TurnCommand(2))
                        enqueueTask(BeginLineTask())
                        enqueueTask(DigTask(10))
                    }

                    // The 140 units of a plain dig are split 75 + 65 so that the sweat animation
                    // plays partway along the line.
                    sweat -> {
                        enqueueTask(DigTask(75))
                        enqueueTask(ActionTask("diging/dig_sweat"))
                        enqueueTask(DigTask(65))
                    }

                    else -> {
                        enqueueTask(DigTask(140))
                    }
                }
            }

            else -> {
                enqueueTask(ShowSpadeTask(false))
                enqueueTask(ActionTask("diging/dig_start2"))
                enqueueTask(BeginLineTask())
                enqueueTask(DigTask(10))
            }
        }
    }

    override fun onDispose() {
        oilJet?.dispose()
        spine.detach("chest")
        spine.detach("shovel")
        eventDispatcher.unsubscribe(this)
    }

    override fun mapWalkAnimation(walkAnim: String, forward: Boolean): String? {
        return when {
            // The dig animations turn with a dedicated rotation. Other scene animations use the
            // generic one, and no animation is used backward.
            walkAnim == "diging/dig" || walkAnim == "diging/dig_sweat" -> {
                if (forward) "diging/rotation" else null
            }

            walkAnim in animations -> {
                if (forward) "rotation/0" else null
            }

            else -> super.mapWalkAnimation(walkAnim, forward)
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Returns zero instead of mixing, so these animations start on their first frame.
        if (cur == "diging/hole_shovel") return 0f
        if (listOf(
                "diging/dig_start2",
                "diging/dig_finish2",
                "diging/throw_out_shovel",
                "diging/throw_out_treasure"
            ).contains(next)
        ) {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    fun onRainEvent(event: EventDispatcher.Event) {
        if (event.type() == "rain") {
            rainStarted = true
            enqueueTask(AnimationEvent("run"))
        }
    }

    override fun onEvent(event: EventDispatcher.Event) {
        onRainEvent(event as EventDispatcher.Event)
    }

    private fun digSpeed(s: String, f: Float): Float {
        val track = skeleton.state.getCurrent(0) ?: error("Required value was null.")
        // Fraction of the current dig loop on track 0, wrapped to 0..1 because the track loops;
        // for example trackTime 3.7 over duration 2 gives 0.85. An empty track 0 throws here
        // instead of returning a speed.
        val normalized = (track.trackTime / track.trackDuration) % 1f
        return if (s == "diging/dig") {
            // the body only moves during this part of each dig loop
            if (normalized in 0.59574467f..0.85106385f) {
                landscape.walkSpeed * 0.4f
            } else {
                0f
            }
        } else {
            // NaN is returned for every other animation, so only "diging/dig" gets a speed from
            // this function.
            Float.NaN
        }
    }

    private fun oilSpineObject(): SpineObject? {
        return oilJet?.spineObject
    }

    private fun listenToTrack(entry: SpineTrackEntry?) {
        entry?.setListener { state, type, trackEntry, eventName ->
            onDigSoundEvent(state, type, trackEntry, eventName)
        }
    }

    private fun onDigSoundEvent(
        state: SpineAnimationState,
        type: Int,
        entry: SpineTrackEntry,
        eventName: String,
    ) {
        // spine events named "snd_<name>" play "<name>.ogg"
        if (type == 5 && eventName.startsWith("snd_")) {
            val soundName = eventName.substring(4)
            spineHelper.playVillageSound("$soundName.ogg")
        }
    }

    private fun setShovelTrack1(value: Boolean) {
        // Returns early when the state is unchanged, so attach and detach are never repeated.
        // Tracks 0 and 1 both use the "shovel" slot, so turning either one off detaches the shovel
        // shared by both flags.
        if (value == shovelTrack1) return
        shovelTrack1 = value
        if (value) {
            // The offset is rotated by -130 degrees to match the 130 degree rotation passed to
            // attach, so the shovel sits in the hand.
            val position = Vector2(-65f, 55f).rotate(-130f)
            spine.attach(1, 0, "shovel", null, 0f, 1f, position, Vector2(0f), 0f, 130f)
        } else {
            spine.detach("shovel")
        }
    }

    private fun setShovelTrack0(value: Boolean) {
        if (value == shovelTrack0) return
        shovelTrack0 = value
        if (value) {
            val position = Vector2(-65f, 55f).rotate(-130f)
            spine.attach(0, 0, "shovel", null, 0f, 1f, position, Vector2(0f), 0f, 130f)
        } else {
            spine.detach("shovel")
        }
    }

    private fun setChestVisible(value: Boolean) {
        // Returns early when the state is unchanged, so the chest is attached at most once per
        // change.
        if (value == chestVisible) return
        chestVisible = value
        if (value) {
            spine.attach(0, 2, "chest", null, 0f, 1f, Vector2(0f, 10f))
        } else {
            spine.detach("chest")
        }
    }

    private fun enqueueIntro(variant: Int) {
        if (grandpaState.isReady() && !spine.isHolding()) {
            enqueueTask(StretchAction())
        }

        if (variant == 20) {
            enqueueTask(AnimationStart(3))
        } else {
            enqueueTask(AnimationStart(34))
        }

        enqueueTask(ResetEvent())
        enqueueTask(ActionTask("mini_scene/forgot_something"))
        enqueueTask(AnimationStart(2))
        enqueueTask(DelayCommand())
        enqueueTask(createFinalTask())
        // The 1000 ms delay comes after the final task of the intro.
        enqueueTask(DelayCommand(1000))
    }

    inner class ActionTask(private val animName: String) : app.command.ActionTask() {
        private val name = "action($animName)"

        override fun getName(): String = name

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun onStart() {
            animator.play(0, animName, false)
        }
    }

    // variant picks what comes out of the hole: 0 nothing, 1 oil, 2 treasure, 3 shovel
    inner class DigDeepTask(private val variant: Int) : app.command.ActionTask() {
        private val name = "digDeep"

        private fun onTreasureThrownOut() {
            listenToTrack(animator.play(0, "diging/throw_out_treasure", false))
            animator.play(0, "diging/climb_out_treasure", false, true)
            animator.play(0, "diging/hole_treasure", false, true)
            setShovelTrack0(false)
        }

        private fun onShovelThrownOut() {
            listenToTrack(animator.play(0, "diging/throw_out_shovel", false))
            animator.play(0, "diging/climb_out_shovel", false, true)
            listenToTrack(animator.play(0, "diging/hole_shovel", false, true))
        }

        private fun onDigFinished() {
            fading = true
            when (variant) {
                2 -> setChestVisible(true)
                3 -> {
                    setShovelTrack0(true)
                    setShovelTrack1(true)
                }
            }
        }

        private fun onClimbOutDone() {
            animator.play(0, "diging/climb_out", false)
            setShovelTrack0(false)
        }

        private fun onOilThrownOut() {
            animator.play(0, "diging/throw_out_oil", false)
            animator.play(0, "mini_scene/scratch_head", false, true)
            oilSpineObject()?.setAnimation(0, "oil_jet", false)
            setShovelTrack0(false)
        }

        override fun getName(): String = name

        override fun update(dt: Float) {
            // The oil jet is kept on the hero every frame, 4 units higher, so it follows him while
            // the hole is dug.
            oilJet?.setVisible(true)
            oilJet?.setWorldX(hero.worldX)
            oilJet?.setWorldY(hero.worldY + 4f)
            oilJet?.setWorldZ(hero.worldZ)

            updateTrack(0, dt) {
                onDigFinished()
            }
        }

        override fun onStart() {
            val entry = animator.play(0, "diging/dig_hole", false)
            listenToTrack(entry)
            oilJet?.setDirection(hero.direction)
            // A zero default mix makes the oil animations switch at once, in step with the hero.
            oilSpineObject()?.setDefaultMix(0f)
            oilSpineObject()?.setAnimation(0, "dig_hole", false)

            // The follow-up is chained on completion of the hole animation. Any variant outside
            // 0..3 leaves the hero in the hole with nothing after it.
            when (variant) {
                0 -> entry?.runOnComplete { onClimbOutDone() }
                1 -> entry?.runOnComplete { onOilThrownOut() }
                2 -> entry?.runOnComplete { onTreasureThrownOut() }
                3 -> entry?.runOnComplete { onShovelThrownOut() }
            }
        }
    }

    inner class ShowSpadeTask(private val visible: Boolean) : app.command.ActionTask() {
        private val name = "showSpade($visible)"

        override fun getName(): String = name

        override fun onStart() {
            setShovelTrack0(visible)
            // An instant task: it finishes in onStart, so the script goes straight on.
            finish()
        }
    }

    inner class BeginLineTask : app.command.ActionTask() {
        private val name = "beginLine"

        override fun getName(): String = name

        override fun onStart() {
            // Stores the line start that enqueueActions compares against when it decides whether
            // to turn.
            lastWorldPos = worldPos
            finish()
        }
    }

    inner class TreasureTask : app.command.ActionTask() {
        private val name = "treasure"

        private fun onTreasureShown() {
            setChestVisible(true)
        }

        override fun getName(): String = name

        override fun update(dt: Float) {
            updateTrack(0, dt) {
                onTreasureShown()
            }
        }

        override fun onStart() {
            animator.play(0, "diging/dig_treasure", false)
        }
    }

    inner class DigTask(private val digCount: Int) : app.command.ActionTask() {
        private val name = "digs($digCount)"

        override fun getName(): String = name

        override fun update(dt: Float) {
            val dir = DirectionUtils.sign(direction)
            val speed = landscape.currentSpeed
            // Without forward speed a fixed force of 6 is used, so the hero slows to a stop
            // between strokes instead of drifting.
            val force = if (speed > 0f) motion.acceleration() else 6f
            motion.approach(Vector2(speed * dir, 0f), force, dt)

            val dx = abs(hero.worldX - targetPosition.toArray()[0])
            // Stops once the hero has moved digCount units from where this task began, or as soon
            // as rain starts or 180 seconds have passed, so a dig line never outlasts the scene
            // end.
            if (rainStarted || elapsedTime > 180f || dx >= digCount) {
                finish()
            }
        }

        override fun onStart() {
            // The start point of this dig line is taken on start, so digCount is a distance
            // measured from here and not from the scene target.
            targetPosition = worldPos
            val entry = animator.play(0, "diging/dig", true)
            listenToTrack(entry)
        }
    }

    // Names this scene calls script members by.
    private fun enqueueTask(task: app.command.ActionTask) = enqueueCommand(task)

    /** A short idle pause in the queue. */
    private fun enqueueIdle() = enqueueCommand(DelayCommand())

    private val hero get() = skeletonActor

    private val skeleton get() = spineObject

    private val spine get() = attachments()

    private val animator get() = task

    private val eventDispatcher get() = taskQueue

    private fun attachSpine(name: String, animation: String, scale: Float) = loadSkeleton(name, animation, scale)

    private fun createFinalTask() = createExitTask()

    private fun setDirection2(direction: Int) {
        direction2 = direction
    }

    // The scene writes his actor as `landscape` in these calls.
    private fun app.landscape.LandscapeView.setSpeedFunction(f: (String, Float) -> Float) = skeletonActor.setSpeedFunction(f)

    private val app.landscape.LandscapeView.trackNames get() = skeletonActor.trackNames

    private val app.landscape.LandscapeView.walkSpeed get() = skeletonActor.walkSpeed

    /** His ground speed now: the dig speed function's value, or the walk speed where it gives none. */
    private val app.landscape.LandscapeView.currentSpeed
        get() = skeletonActor.getSpeed(skeletonActor.walkSpeed).let { if (it.isNaN()) skeletonActor.walkSpeed else it }

    companion object
}

private fun app.command.ActionTask.updateTrack(track: Int, dt: Float, onComplete: (() -> Unit)? = null) = updateAnimation(track, dt, onComplete)

private val app.command.ActionTask.direction get() = getScript().direction2

private fun app.scene.SpineAnimations.play(track: Int, name: String, loop: Boolean, add: Boolean = false) = setAnimation(track, name, loop, add)

private fun app.actor.ChestActions.isHolding() = hasAttachment()

private fun care.GrandpaNeeds.isReady() = shouldStretch()

private fun care.GrandpaNeeds.level() = energy()

private fun Vector2.offsetBy(v: Vector2) = add(v)
