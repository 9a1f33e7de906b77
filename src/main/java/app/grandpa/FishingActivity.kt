/*
 * Drives the grandpa fishing scene as a queue of commands. onEnter walks him to point 18, or
 * places him there, and queues the first animation. After that, chooseActivity picks each
 * following step at random (idling, sleeping, a catch or a failed catch) until 180 seconds have
 * passed, then queues the walk out. The "fishing", "fishing_sleep" and "fishing_success" entries
 * on eventDispatcher mark which phase is running, and a sleeping grandpa answers cat interaction
 * requests. onStateChanged hides the fish, clutter and glare props between commands, so each catch
 * or fail command sets up only its own props.
 */
package app.grandpa

import common.DefaultConfig
import app.event.EventDispatcher
import color.ColorTransform
import app.graphics.Oscillator
import math.MathHelper
import math.Color
import app.command.ActionTask
import app.command.DelayCommand
import app.command.EndEvent
import app.command.MoveTask
import app.command.PlayAnimationCommand
import app.village.cat.Cat
import kotlin.random.Random
import util.DirectionUtils

class FishingActivity : GrandpaBase("grandpa_fishing"), EventDispatcher.EventListener {
    inner class StartFishingAnim : PlayAnimationCommand("fishing_start") {
        override val animationName = "startFishing"

        override fun play() {
            actorDirection = DirectionUtils.RIGHT
            super.play()
        }
    }

    inner class StopFishingAnim : PlayAnimationCommand("fishing_finish") {
        override val animationName = "stopFishing"

        override fun update(dt: Float) {
            // faceLeft is handed to updateAnimation, so the turn to the left follows that call's
            // timing rather than happening when play starts facing right.
            updateAnimation(0, dt) { faceLeft() }
        }

        private fun faceLeft() {
            actorDirection = DirectionUtils.LEFT
        }

        override fun play() {
            actorDirection = DirectionUtils.RIGHT
            super.play()
        }
    }

    /**
     * A catch. play picks the fish and prepares the slots, update drives the gold fish glow each
     * frame, and onFinish cancels the "fishing_success" marker that play dispatched.
     */
    inner class FishSuccessAnim : ActionTask() {
        override val animationName = "fishingSuccess"

        override fun onFinish() {
            super.onFinish()
            eventDispatcher.cancel("fishing_success")
        }

        override fun update(dt: Float) {
            if (fishName == "gold_fish") {
                // The golden fish gets a pulsing glow, first on the line and later in the bucket.
                val firstEvent = 293 / 30f
                // These are track times in seconds. firstEvent (about 9.77 s) splits the on-line
                // phase from the in-bucket phase, and the ground glow ramps from glareStart (6.4
                // s) to glareEnd (about 14.97 s).
                val glareEnd = 449 / 30f
                val glareStart = 192 / 30f
                val trackEntry = checkNotNull(skeletonActor.trackEntries[0])
                val pulseAlpha = Oscillator.wave(elapsedTime, 60f, 0.5f)
                // The fish colour is the actor's colour transform with "light" lighting applied,
                // combined with white at pulseAlpha, so the pulse follows the scene lighting.
                val fgColorTransform = ColorTransform.copy(spineObject.requestColorTransform())
                landscape.lightModel.applyLight(fgColorTransform, skeletonActor.distanceMeters, "light")
                val color = ColorTransform.applyColor(fgColorTransform, Color(1f, 1f, 1f, pulseAlpha))
                val t = trackEntry.trackTime
                // Before firstEvent the fish and its glare, at 0.75 of the pulsed colour, are
                // shown on the line while both bucket slots are switched off.
                if (t < firstEvent) {
                    val glareColor = ColorTransform.applyColor(color, Color(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", color, true)
                    spineObject.setSlotColorTransform("glare", glareColor, true)
                    spineObject.setSlotColorTransform("glare_in_bucket", ColorTransform.fromAlpha(0f))
                    spineObject.setSlotColorTransform("fish_in_bucket", ColorTransform.fromAlpha(-1f))
                } else {
                    // From firstEvent on, the bucket fish takes the pulsed colour and the bucket
                    // glare scales with glareDelta, which MathHelper.progress derives from track
                    // time, duration and firstEvent; the line fish and glare are switched off.
                    val glareDelta = MathHelper.progress(t, trackEntry.trackDuration, firstEvent)
                    val glareColor = ColorTransform.applyColor(color, Color(1f, 1f, 1f, glareDelta * 0.75f))
                    spineObject.setSlotColorTransform("fish_in_bucket", color, true)
                    spineObject.setSlotColorTransform("glare", ColorTransform.fromAlpha(0f))
                    spineObject.setSlotColorTransform("glare_in_bucket", glareColor, true)
                    setFishAlpha(-1f)
                }
                // The warm ground glow is additive. Each RGB channel gains the glow colour times
                // its alpha, and the glow fades in between glareStart and glareEnd.
                if (!DefaultConfig.isLowQuality) {
                    // smoothStep is 0 before 6.4 s and 1 after about 14.97 s; at its full value
                    // with pulseAlpha 1 the glow alpha is 0.5, adding 0.5, 0.45 and 0.15 to red,
                    // green and blue.
                    val glareSrcAlpha = MathHelper.smoothStep(glareStart, glareEnd, t)
                    val src = spineObject.requestColorTransform()
                    val glow = Color(1f, 0.9f, 0.3f, pulseAlpha * glareSrcAlpha * 0.5f)
                    // The additions go into the transform returned by requestColorTransform after
                    // the "ground" lighting, and applyColorTransform is called only once all three
                    // channels are raised.
                    landscape.lightModel.applyLight(src, skeletonActor.distanceMeters, "ground")
                    src[0] += glow.components[0] * glow.components[3]
                    src[1] += glow.components[1] * glow.components[3]
                    src[2] += glow.components[2] * glow.components[3]
                    spineObject.applyColorTransform()
                }
            } else {
                // For any other fish the glare and bucket slots are reset on every update, so
                // nothing from a gold catch remains visible.
                spineObject.setSlotColorTransform("glare", ColorTransform.fromAlpha(0f), true)
                spineObject.setSlotColorTransform("glare_in_bucket", ColorTransform.fromAlpha(0f))
                spineObject.setSlotColorTransform("fish_in_bucket", ColorTransform.fromAlpha(-1f))
            }
            // Runs in both branches so track 0 advances on every update.
            updateAnimation(0, dt)
        }

        override fun play() {
            eventDispatcher.dispatch(ActorTask("fishing_success"))
            val catchStart = 110 / 30f
            // The entry is kept so a forced gold catch can start at catchStart (110/30, about 3.67
            // s) instead of at zero; checkNotNull throws if setAnimation returned null in that
            // case.
            val entry = task.setAnimation(0, "fishing_success", false, false)
            // A random pick can itself be "gold_fish" (one chance in four) whatever fishKind is;
            // the goldenFish branch below forces it only once, tracked by isGoldFishCaught.
            fishName = fishTypes.random(Random)
            if (fishKind == "goldenFish" && !isGoldFishCaught) {
                fishName = "gold_fish"
                isGoldFishCaught = true
                checkNotNull(entry).trackTime = catchStart
            }
            spineObject.setAttachment("fish", fishName)
            if (fishName == "gold_fish") {
                spineObject.setAttachment("glare", "fx_0003_glare_1")
                spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spineObject.setAttachment("glare", "")
                spineObject.setAttachment("glare_in_bucket", "")
            }
            // The calls run in order, so the fish slot ends at fromAlpha(-1f) and fishAlpha is
            // -1f.
            setFishAlpha(1f)
            setFishAlpha(-1f)
        }
    }

    /**
     * A failed catch that puts a junk item in the clutter slots. The name "fishing_fail_cola"
     * forces cola; any other name draws from failItems, which can also yield cola.
     */
    inner class FishFailAnim(name: String) : PlayAnimationCommand(name) {
        private val animKey = name

        override val animationName = "fishingFail"

        override fun play() {
            super.play()
            val itemName = if (animKey == "fishing_fail_cola") {
                "cola"
            } else {
                failItems.random(Random)
            }
            // Both clutter slots get the same item.
            for (slot in clutterItems) {
                spineObject.setAttachment(slot, itemName)
            }
            setClutterAlpha(1f)
            setClutterAlpha(-1f)
        }
    }


    inner class SleepIdleAnim : PlayAnimationCommand("fishing_sleep_idle") {
        override val animationName: String
            get() = "fishing_sleep_idle"

        override fun play() {
            soundPlayer.loadSound("snore.ogg")
            super.play()
        }
    }

    companion object {
        /**
         * failItems and fishTypes values are used directly as attachment names; clutterItems
         * values are slot names.
         */
        val clutterItems = listOf("garbage", "garbage2")
        val failItems = listOf("banka", "boot", "cola")
        val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    /**
     * Set from outside. "goldenFish" makes onEnter skip the walk in and start with a catch that is
     * forced to be the gold fish once.
     */
    var fishKind: String? = null
    private var isGoldFishCaught = false
    /**
     * Set by a cat's request and not cleared in this class; once set, chooseActivity keeps a
     * sleeping grandpa in SleepIdleAnim.
     */
    private var isInteractionRequested = false
    private var fishName = ""

    /**
     * Walk-out sequence: finish animation, move to point 2, delay, an exit task lasting at least 4
     * s, then EndEvent.
     */
    private fun addLeaveActions() {
        enqueueCommand(StopFishingAnim())
        enqueueCommand(MoveTask(2, MoveTask.MoveMode.MOVE))
        enqueueCommand(DelayCommand())
        enqueueCommand(createExitTask().apply {
            setMinDuration(4f)
        })
        enqueueCommand(EndEvent())
    }


    override fun unregisterEvents() {
        eventDispatcher.removeListener(this)
    }

    override fun subscribeInteractions() {
        eventDispatcher.addListener("interaction_request", this)
    }


    private var fishAlpha = 1f

    /**
     * Records the alpha and applies it to the "fish" slot; onStateChanged passes 0f between
     * commands.
     */
    private fun setFishAlpha(a: Float) {
        fishAlpha = a
        spineObject.setSlotColorTransform("fish", ColorTransform.fromAlpha(a))
    }

    private var clutterAlpha = 1f

    private fun setClutterAlpha(a: Float) {
        clutterAlpha = a
        for (slot in clutterItems) {
            spineObject.setSlotColorTransform(slot, ColorTransform.fromAlpha(a))
        }
    }

    /**
     * Cancelling "fishing_sleep" before queueing the wake-up animation means later chooseActivity
     * calls no longer take the sleeping branch.
     */
    private fun stopSleeping() {
        eventDispatcher.cancel("fishing_sleep")
        addPlayAnimation("fishing_sleep_end")
    }

    private fun startSleeping() {
        eventDispatcher.dispatch(ActorTask("fishing_sleep"))
        addPlayAnimation("fishing_sleep_start")
    }

    override fun onEvent(event: EventDispatcher.Event) {
        handleInteraction(event)
    }

    /**
     * Only a Cat's request counts; a null target throws. check throws IllegalStateException unless
     * "fishing_sleep" is active, so requests are expected only while he sleeps. The response
     * carries this activity and the value 1.
     */
    fun handleInteraction(event: EventDispatcher.Event) {
        when (event.type) {
            "interaction_request" -> {
                val sender = checkNotNull(event.target)
                if (sender is Cat) {
                    isInteractionRequested = true
                    check(eventDispatcher.contains("fishing_sleep"))
                    eventDispatcher.dispatch(EventDispatcher.Event("interaction_response", this, 1))
                }
            }
        }
    }

    override fun onDispose() {
        grandpa.setSkeleton(null)
    }

    override fun onEnter() {
        grandpa.setDirection(DirectionUtils.RIGHT)
        grandpa.setSkeleton("fisherman")
        eventDispatcher.dispatch(ActorTask("fishing"))
        // Flag 1 or a golden-fish visit skips the walk and places him straight at point 18.
        if (!hasFlag(1) && fishKind != "goldenFish") {
            prepareWalk()
            enqueueCommand(MoveTask(3, MoveTask.MoveMode.MOVE))
            enqueueCommand(MoveTask(18, MoveTask.MoveMode.MOVE))
        } else {
            placeAtPoint(18)
        }
        if (fishKind == "goldenFish") {
            enqueueCommand(FishSuccessAnim())
        } else {
            enqueueCommand(StartFishingAnim())
        }
    }

    override fun chooseActivity() {
        // After 180 s of elapsedTime he leaves instead of choosing another action.
        if (elapsedTime > 180f) {
            eventDispatcher.cancel("fishing")
            addLeaveActions()
            return
        }
        if (eventDispatcher.contains("fishing_sleep")) {
            // While asleep, a requested interaction always keeps him asleep, and otherwise 80%
            // stay asleep; the other 20% wake and fall through to pick a new action in the same
            // call.
            if (isInteractionRequested || Random.nextFloat() < 0.8f) {
                enqueueCommand(SleepIdleAnim())
                return
            }
            stopSleeping()
        }
        // Each branch draws a fresh number, so overall 70% idle, 0.3×0.4 = 12% fall asleep,
        // 0.18×0.7 = 12.6% catch, about 1.6% cola fail and about 3.8% other fail.
        if (Random.nextFloat() < 0.7f) {
            enqueueCommand(PlayAnimationCommand("fishing_idle"))
        } else if (Random.nextFloat() < 0.4f) {
            startSleeping()
        } else if (Random.nextFloat() >= 0.3f) {
            enqueueCommand(FishSuccessAnim())
        } else {
            if (Random.nextFloat() < 0.3f) {
                enqueueCommand(FishFailAnim("fishing_fail_cola"))
            } else {
                enqueueCommand(FishFailAnim("fishing_fail"))
            }
        }
    }


    override fun onStateChanged(command: ActionTask) {
        // Before every command switch the fish, clutter and glare props are hidden; the next catch
        // or fail command's play sets them up again.
        setFishAlpha(0f)
        setClutterAlpha(0f)
        spineObject.setAttachment("glare", "")
        spineObject.setAttachment("glare_in_bucket", "")
        super.onStateChanged(command)
    }

    override fun shouldSkipBaseAnim(baseAnim: String): Boolean {
        return false
    }

    /**
     * A 0.9 s blend goes into the start and from the finish into walking; fail animations cut in
     * with no blend; everything else uses the base durations.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (next == "fishing_start") {
            return 0.90f
        }
        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        }
        if (next == "fishing_fail") {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

}
