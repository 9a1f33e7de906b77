/*
 * Runs a scripted digging scene for the grandpa character. onEnter picks navigation node 36 or 20
 * as the dig spot and queues the walk there, and each run of chooseActivity queues the next batch
 * of tasks based on rain, elapsed time, startVariant and the current animation. The inner task
 * classes play Spine animations on track 0 and switch the shovel and chest attachments, while
 * DigTask and BeginLineTask share targetPosition and lastWorldPos to measure each dig line. A
 * "rain" event sets rainStarted, which stops any dig line and sends the next chooseActivity to the
 * exit branch. onStart must load the oil jet skeleton before DigDeepTask moves it, and onUpdate
 * fades it once fading is set.
 */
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
    /**
     * Set only by the rain event and never cleared in this class, so once true every later
     * chooseActivity takes the exit branch.
     */
    private var rainStarted = false
    /**
     * Set when DigDeepTask's animation completes, and from then on onUpdate lowers the oil jet's
     * alpha every frame.
     */
    private var fading = false
    /**
     * Navigation node id chosen in onEnter, either 36 or 20, and reused by the exit MoveTasks.
     */
    private var digTarget = 0

    /**
     * Created in onStart and may be null until then, so every use goes through a safe call.
     */
    private var oilJet: SpineLandscapeActor? = null
    /**
     * Each of these flags records what its setter last applied, so repeated calls with the same
     * value do not attach or remove twice.
     */
    private var shovelTrack0 = false
    private var shovelTrack1 = false
    private var chestVisible = false

    /**
     * Used by getRotationAnimation: any name here other than dig and dig_sweat turns with
     * "rotation/0".
     */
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
    /**
     * Either 0 or 1 and fixed for the life of the scene. With 1, chooseActivity runs one short
     * line and a deep dig. With 0, he keeps digging lines until treasure, rain or the time limit.
     */
    private val startVariant = random.nextInt(2)

    /**
     * Starts as the scene's dig spot, then each DigTask overwrites it with its own start point.
     */
    private var targetPosition = Vector2(0f, 0f)
    private var lastWorldPos = Vector2(0f, 0f)

    override fun onEnter() {
        attachments().setEnabled(true)
        // digSpeed returns NaN for every animation except "diging/dig", and currentSpeed then
        // falls back to walkSpeed.
        skeletonActor.setSpeedFunction { animName, baseSpeed -> digSpeed(animName, baseSpeed) }

        var offset = Vector2(0f)
        // For node 20 the spot is pushed past node 20 by 0.99 of the step from node 3. With node 3
        // at x=100 and node 20 at x=300, the offset is 198 and the target is 498.
        digTarget = listOf(36, 20).random()
        if (digTarget == 20) {
            offset = navigation
                .getNode(digTarget).getPosition()
                .subtract(navigation.getNode(3).getPosition())
                .scale(0.99f)

            targetPosition = navigation
                .getNode(digTarget).getPosition()
                .add(offset)
        } else {
            targetPosition = navigation.getNode(digTarget).getPosition()
        }

        // With flag 1 the hero is placed at the spot directly, with no queued walk, and at node 20
        // he is turned to face right.
        if (hasFlag(1)) {
            moveToPosition(targetPosition)
            if (digTarget == 20) {
                actorDirection = DirectionUtils.RIGHT
            }
        } else {
            // One time in five, he first walks in, forgets something and leaves, and only then
            // comes back with the spade.
            if (random.nextInt(5) == 0) {
                enqueueIdle()
                enqueueIntro(digTarget)
                enqueueCommand(ShowSpadeTask(true))
                enqueueIdle()
            } else {
                enqueueCommand(ShowSpadeTask(true))
                enqueueIdle()
            }

            // Stretching is skipped while any attachment is held.
            if (grandpaState.shouldStretch() && !attachments().hasAttachment()) {
                enqueueCommand(StretchAction())
            }

            // Node 20 is reached through node 3, then by an offset move that uses the same offset
            // that produced targetPosition.
            if (digTarget == 20) {
                enqueueCommand(AnimationStart(3))
                enqueueCommand(
                    MoveTask(digTarget, MoveTask.MoveMode.MOVE_OFFSET).also {
                        it.setOffset(offset)
                    }
                )
            } else {
                enqueueCommand(AnimationStart(digTarget))
            }

            enqueueCommand(ResetEvent())
        }

        // Removed again in onDispose, and onEvent forwards each event to onRainEvent.
        eventDispatcher.addListener("rain", this)
    }

    override fun onStart() {
        super.onStart()
        // Chest and shovel load at scale 1, and the oil jet loads at the hero's scale so it lines
        // up with his dig animation.
        loadSkeleton("chest", "animation", 1f)
        loadSkeleton("shovel", "animation", 1f)
        oilJet = loadSkeleton("diging_add", "oil_jet", skeletonActor.scale).also {
            it.setFlipState(1)
        }
    }

    override fun onUpdate(delta: Long) {
        super.onUpdate(delta)
        val oil = oilSpineObject()
        if (fading && oil != null) {
            // Alpha drops by 1/9000 per millisecond, so it fades from 1 to 0 in 9 seconds. A 16 ms
            // frame takes off about 0.0018.
            oil.alpha -= delta / 1000f / 9f
        }
    }

    override fun chooseActivity() {
        // True only while track 0 is playing the looping dig, which is what separates the first
        // dig start from later lines.
        val digging = listOf("diging/dig").contains(skeletonActor.trackNames[0])
        when {
            // Time limit of 180 seconds: finish, put the spade away, walk back to the spot and off
            // through node 2.
            rainStarted || elapsedTime > 180f -> {
                enqueueCommand(ActionTask("diging/dig_finish2"))
                enqueueCommand(ShowSpadeTask(true))
                enqueueCommand(MoveTask(digTarget, MoveTask.MoveMode.MOVE))
                enqueueCommand(AnimationStart(2))
                enqueueCommand(DelayCommand())
                enqueueCommand(createExitTask())
                enqueueCommand(EndEvent())
            }

            // One short 10-unit line, then a deep dig whose outcome is picked from the four
            // variants, then the exit.
            startVariant == 1 -> {
                enqueueCommand(ShowSpadeTask(false))
                enqueueCommand(ActionTask("diging/dig_start2"))
                enqueueCommand(BeginLineTask())
                enqueueCommand(DigTask(10))
                enqueueCommand(DigDeepTask(variant = random.nextInt(4)))
                enqueueCommand(MoveTask(digTarget, MoveTask.MoveMode.MOVE))
                enqueueCommand(AnimationStart(2))
                enqueueCommand(DelayCommand())
                enqueueCommand(createExitTask())
                enqueueCommand(EndEvent())
            }

            startVariant != 0 -> Unit

            // Only for startVariant 0: while he is digging, each choice has a one-in-five chance
            // of ending in treasure.
            digging && random.nextInt(5) == 0 -> {
                enqueueCommand(TreasureTask())
                enqueueCommand(MoveTask(digTarget, MoveTask.MoveMode.MOVE))
                enqueueCommand(AnimationStart(2))
                enqueueCommand(DelayCommand())
                enqueueCommand(createExitTask())
                enqueueCommand(EndEvent())
            }

            digging -> {
                // Sweat becomes less likely as the energy rises: at energy 0.75 the chance is
                // sqrt(0.25) = 0.5, and at energy 1 it is zero.
                val remainingRatio = sqrt(1f - grandpaState.energy())
                val sweat = random.nextFloat() < remainingRatio
                // Distance from where the current line began. Starting at x=400 and now at x=530
                // gives 130, which is past 125, so he turns left and starts a fresh line.
                val deltaX = skeletonActor.worldX - lastWorldPos.toArray()[0]
                when {
                    deltaX > 0f && abs(deltaX) > 125f -> {
                        if (sweat) {
                            enqueueCommand(ActionTask("diging/dig_sweat"))
                        }
                        enqueueCommand(TurnCommand(DirectionUtils.LEFT))
                        enqueueCommand(BeginLineTask())
                        enqueueCommand(DigTask(10))
                    }

                    deltaX < 0f && abs(deltaX) > 125f -> {
                        if (sweat) {
                            enqueueCommand(ActionTask("diging/dig_sweat"))
                        }
                        enqueueCommand(TurnCommand(DirectionUtils.RIGHT))
                        enqueueCommand(BeginLineTask())
                        enqueueCommand(DigTask(10))
                    }

                    // Splits the normal 140-unit line into 75 and 65 with a sweat pause between
                    // them.
                    sweat -> {
                        enqueueCommand(DigTask(75))
                        enqueueCommand(ActionTask("diging/dig_sweat"))
                        enqueueCommand(DigTask(65))
                    }

                    else -> {
                        enqueueCommand(DigTask(140))
                    }
                }
            }

            else -> {
                // Not digging yet: removes the track 0 shovel attachment before dig_start2, then
                // opens the first line.
                enqueueCommand(ShowSpadeTask(false))
                enqueueCommand(ActionTask("diging/dig_start2"))
                enqueueCommand(BeginLineTask())
                enqueueCommand(DigTask(10))
            }
        }
    }

    override fun onDispose() {
        // Releases what onStart and the dig tasks created and stops listening for rain.
        oilJet?.dispose()
        attachments().remove("chest")
        attachments().remove("shovel")
        eventDispatcher.removeListener(this)
    }

    /**
     * Only forward turns get an animation, and backward turns in the digging set return null.
     */
    override fun getRotationAnimation(walkAnim: String, forward: Boolean): String? {
        return when {
            walkAnim == "diging/dig" || walkAnim == "diging/dig_sweat" -> {
                if (forward) "diging/rotation" else null
            }

            walkAnim in animations -> {
                if (forward) "rotation/0" else null
            }

            else -> super.getRotationAnimation(walkAnim, forward)
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // These cases return zero mix, so the animations cut in at once instead of blending.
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
        if (event.type == "rain") {
            rainStarted = true
            // Besides marking rain, queues a "run" event right away, without waiting for
            // chooseActivity.
            enqueueCommand(AnimationEvent("run"))
        }
    }

    override fun onEvent(event: EventDispatcher.Event) {
        onRainEvent(event)
    }

    private fun digSpeed(animName: String, baseSpeed: Float): Float {
        // Throws if track 0 has no current entry.
        val track = checkNotNull(spineObject.state.getCurrent(0))
        // The mod keeps the phase inside one loop. At 1.7 loops the phase is 0.7, which falls in
        // the window and gives 0.4 times walkSpeed.
        val normalized = (track.trackTime / track.trackDuration) % 1f
        return if (animName == "diging/dig") {
            // the body only moves during this part of each dig loop
            if (normalized in 0.59574467f..0.85106385f) {
                skeletonActor.walkSpeed * 0.4f
            } else {
                0f
            }
        } else {
            // NaN means this function sets no speed for the animation.
            Float.NaN
        }
    }

    private fun oilSpineObject(): SpineObject? {
        return oilJet?.spineObject
    }

    /**
     * A null entry is ignored, and only entries passed here play "snd_" sounds.
     */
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
        if (type == SpineTrackEntry.EVENT && eventName.startsWith("snd_")) {
            val soundName = eventName.substring(4)
            soundPlayer.loadVillageSound("$soundName.ogg")
        }
    }

    /**
     * Does nothing when the value matches the flag. Both shovel setters attach and remove under
     * the name "shovel", with the offset (-65, 55) turned by -130 degrees.
     */
    private fun setShovelTrack1(value: Boolean) {
        if (value == shovelTrack1) return
        shovelTrack1 = value
        if (value) {
            val position = Vector2(-65f, 55f).rotate(-130f)
            attachments().attach(1, 0, "shovel", null, 0f, 1f, position, Vector2(0f), 0f, 130f)
        } else {
            attachments().remove("shovel")
        }
    }

    private fun setShovelTrack0(value: Boolean) {
        if (value == shovelTrack0) return
        shovelTrack0 = value
        if (value) {
            val position = Vector2(-65f, 55f).rotate(-130f)
            attachments().attach(0, 0, "shovel", null, 0f, 1f, position, Vector2(0f), 0f, 130f)
        } else {
            attachments().remove("shovel")
        }
    }

    /**
     * Adds or removes the chest attachment at offset (0, 10), skipping repeated values.
     */
    private fun setChestVisible(value: Boolean) {
        if (value == chestVisible) return
        chestVisible = value
        if (value) {
            attachments().attach(0, 2, "chest", null, 0f, 1f, Vector2(0f, 10f))
        } else {
            attachments().remove("chest")
        }
    }

    /**
     * The fake visit: walk in (node 3 when the target is 20, otherwise node 34), play
     * forgot_something, leave through node 2, and wait 1000 before the real approach that onEnter
     * queues next.
     */
    private fun enqueueIntro(digTarget: Int) {
        if (grandpaState.shouldStretch() && !attachments().hasAttachment()) {
            enqueueCommand(StretchAction())
        }

        if (digTarget == 20) {
            enqueueCommand(AnimationStart(3))
        } else {
            enqueueCommand(AnimationStart(34))
        }

        enqueueCommand(ResetEvent())
        enqueueCommand(ActionTask("mini_scene/forgot_something"))
        enqueueCommand(AnimationStart(2))
        enqueueCommand(DelayCommand())
        enqueueCommand(createExitTask())
        enqueueCommand(DelayCommand(1000))
    }

    /**
     * Plays one animation once on track 0 and advances it in update.
     */
    inner class ActionTask(private val animName: String) : app.command.ActionTask() {
        private val name = "action($animName)"

        override fun getName(): String = name

        override fun update(dt: Float) {
            updateAnimation(0, dt)
        }

        override fun onStart() {
            task.setAnimation(0, animName, false)
        }
    }

    // variant picks what comes out of the hole: 0 nothing, 1 oil, 2 treasure, 3 shovel
    inner class DigDeepTask(private val variant: Int) : app.command.ActionTask() {
        private val name = "digDeep"

        private fun onTreasureThrownOut() {
            // Only the throw animation gets the sound listener, and the shovel attachment is
            // removed once the treasure has been thrown out.
            listenToTrack(task.setAnimation(0, "diging/throw_out_treasure", false))
            task.setAnimation(0, "diging/climb_out_treasure", false, true)
            task.setAnimation(0, "diging/hole_treasure", false, true)
            setShovelTrack0(false)
        }

        private fun onShovelThrownOut() {
            // The throw and the final hole animation get sound listeners, and the climb-out does
            // not.
            listenToTrack(task.setAnimation(0, "diging/throw_out_shovel", false))
            task.setAnimation(0, "diging/climb_out_shovel", false, true)
            listenToTrack(task.setAnimation(0, "diging/hole_shovel", false, true))
        }

        /**
         * Called from the updateAnimation callback. It starts the oil fade for every variant,
         * shows the chest for 2 and both shovel attachments for 3.
         */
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

        /**
         * Variant 0: he climbs out with nothing and the shovel attachment is removed.
         */
        private fun onClimbOutDone() {
            task.setAnimation(0, "diging/climb_out", false)
            setShovelTrack0(false)
        }

        /**
         * Variant 1: starts the oil jet animation together with the throw.
         */
        private fun onOilThrownOut() {
            task.setAnimation(0, "diging/throw_out_oil", false)
            task.setAnimation(0, "mini_scene/scratch_head", false, true)
            oilSpineObject()?.setAnimation(0, "oil_jet", false)
            setShovelTrack0(false)
        }

        override fun getName(): String = name

        override fun update(dt: Float) {
            // Every frame the oil jet is shown and kept at the hero's position, 4 units higher.
            oilJet?.setVisible(true)
            oilJet?.setWorldX(skeletonActor.worldX)
            oilJet?.setWorldY(skeletonActor.worldY + 4f)
            oilJet?.setWorldZ(skeletonActor.worldZ)

            updateAnimation(0, dt) {
                onDigFinished()
            }
        }

        override fun onStart() {
            // dig_hole plays on both the hero and the oil jet, and the oil jet gets zero default
            // mix so it switches at once. The completion callback picks the follow-up by variant,
            // and any value outside 0..3 gets none.
            val entry = task.setAnimation(0, "diging/dig_hole", false)
            listenToTrack(entry)
            oilJet?.setDirection(skeletonActor.direction)
            oilSpineObject()?.setDefaultMix(0f)
            oilSpineObject()?.setAnimation(0, "dig_hole", false)

            when (variant) {
                0 -> entry?.runOnComplete { onClimbOutDone() }
                1 -> entry?.runOnComplete { onOilThrownOut() }
                2 -> entry?.runOnComplete { onTreasureThrownOut() }
                3 -> entry?.runOnComplete { onShovelThrownOut() }
            }
        }
    }

    /**
     * Applies the spade attachment state and finishes on its first start, taking no time.
     */
    inner class ShowSpadeTask(private val visible: Boolean) : app.command.ActionTask() {
        private val name = "showSpade($visible)"

        override fun getName(): String = name

        override fun onStart() {
            setShovelTrack0(visible)
            finish()
        }
    }

    inner class BeginLineTask : app.command.ActionTask() {
        private val name = "beginLine"

        override fun getName(): String = name

        override fun onStart() {
            // Stores the line start that chooseActivity compares against when it decides whether
            // to turn.
            lastWorldPos = worldPos
            finish()
        }
    }

    /**
     * Plays the treasure dig, and the updateAnimation callback shows the chest.
     */
    inner class TreasureTask : app.command.ActionTask() {
        private val name = "treasure"

        private fun onTreasureShown() {
            setChestVisible(true)
        }

        override fun getName(): String = name

        override fun update(dt: Float) {
            updateAnimation(0, dt) {
                onTreasureShown()
            }
        }

        override fun onStart() {
            task.setAnimation(0, "diging/dig_treasure", false)
        }
    }

    /**
     * Walks him along while the dig loop plays and finishes after distance units.
     */
    inner class DigTask(private val distance: Int) : app.command.ActionTask() {
        private val name = "digs($distance)"

        override fun getName(): String = name

        override fun update(dt: Float) {
            val dir = DirectionUtils.sign(actorDirection)
            val speed = currentSpeed
            // While digSpeed gives 0 outside the move window, a fixed force of 6 slows him instead
            // of the usual acceleration.
            val force = if (speed > 0f) motion.acceleration else 6f
            motion.approach(Vector2(speed * dir, 0f), force, dt)

            // targetPosition was set to this task's start in onStart, so dx is how far this line
            // has gone.
            val dx = abs(skeletonActor.worldX - targetPosition.toArray()[0])
            // Stops once the hero has moved distance units from where this task began, or as soon
            // as rain starts or 180 seconds have passed, so a dig line never outlasts the scene
            // end.
            if (rainStarted || elapsedTime > 180f || dx >= distance) {
                finish()
            }
        }

        override fun onStart() {
            // The start point of this dig line is taken on start, so distance is
            // measured from here and not from the scene target.
            targetPosition = worldPos
            // Loops the dig animation, which is what lets chooseActivity's digging check pass on
            // later calls.
            val entry = task.setAnimation(0, "diging/dig", true)
            listenToTrack(entry)
        }
    }

    /** A short idle pause in the queue. */
    private fun enqueueIdle() = enqueueCommand(DelayCommand())

    /** His ground speed now: the dig speed function's value, or the walk speed where it gives none. */
    private val currentSpeed
        get() = skeletonActor.getSpeed(skeletonActor.walkSpeed).let { if (it.isNaN()) skeletonActor.walkSpeed else it }

    companion object
}
