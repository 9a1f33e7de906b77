/*
 * Runs the grandpa woodcutting scene as a queue built entirely in onEnter. He walks from the door
 * node 2 to point 35, chops a number of times set by his energy, collects firewood, then walks
 * back out. A firewood Spine actor loaded in onStart is attached to grandpa during the collect
 * animation. Every track entry set through task goes through WoodcutterTrackEntries, which shows
 * the front slots only during the base "/0" animation. A "rain" event strips the remaining
 * animation commands from the queue.
 */
package app.grandpa

import app.command.TurnCommand
import time.Clock
import app.event.EventDispatcher
import color.ColorTransform
import math.Vector2
import app.scene.ScriptSpineActor
import app.scene.SpineAnimations
import app.spine.actor.SpineLandscapeActor
import app.spine.actor.TrackOptions
import app.command.ActionTask
import app.command.AnimationStart
import app.command.DelayCommand
import app.command.EndEvent
import app.command.MoveTask
import app.command.PlayAnimationCommand
import app.event.EventDispatcher.EventListener
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import util.DirectionUtils

class WoodcutterActivity : GrandpaBase("grandpa_woodcutter"), EventListener {
    private val trackController: WoodcutterTrackEntries = WoodcutterTrackEntries(this)

    inner class WoodcutterTrackEntries : SpineAnimations {

        override fun createTrackEntry(track: Int, options: TrackOptions): SpineTrackEntry {
            val result = super.createTrackEntry(track, options)
            // Full alpha only while the base animation's "/0" variant plays.
            val alpha = if (options.name == this@WoodcutterActivity.skeletonActor.baseAnimationName + "/0") {
                1f
            } else {
                -1f
            }
            // All front slots get the same alpha and are reset on each new track entry, so any
            // other animation switches them to -1f until the base "/0" plays again.
            for (slot in GrandpaBase.frontSlots) {
                this@WoodcutterActivity.spineObject.setSlotColorTransform(slot, ColorTransform.fromAlpha(alpha))
            }
            return result
        }

        constructor(script: ScriptSpineActor) : super(script) {
        }
    }

    /**
     * Turning after the finish and collect animations uses "rotation/0"; all other cases use the
     * base choice.
     */
    override fun getRotationAnimation(walkAnim: String, isRotation: Boolean): String? {
        if (walkAnim == "woodcutter/choop_wood_finish" || walkAnim == "woodcutter/choop_wood_collect") {
            return "rotation/0"
        }
        return super.getRotationAnimation(walkAnim, isRotation)
    }

    /**
     * Overriding task makes every setAnimation call in this class go through
     * WoodcutterTrackEntries.
     */
    override val task: WoodcutterTrackEntries get() = trackController

    override fun onStart() {
        super.onStart()

        // The firewood actor starts hidden and joins the scene container only after loading, and
        // only if the landscape context was not disposed in the meantime.
        val firewood = SpineLandscapeActor(landscape).apply {
            this.visible = false
            this.name = "firewood"
            this.assetName = "grandpa"
            this.atlasName = "grandpa"
            this.textureNames = arrayOf("firewood.skel")
            this.setInitialAnimation("animation")
            this.setScale(1f)
        }
        firewood.loadThen {
            if (!landscapeContext.isDisposed) {
                landscapeContext.container.addChild(firewood)
            }
        }

    }

    override fun chooseActivity() {
        // Every action is queued up front in enterScene.
    }

    override fun onDispose() {
        super.onDispose()
        eventDispatcher.removeListener(this)
        attachments().remove("firewood")
    }

    override fun onEvent(event: EventDispatcher.Event) {
        handleRainEvent(event)
    }

    inner class ChopWoodAnim(private val animName: String, private val soundName: String) : PlayAnimationCommand(animName) {

        override fun play() {
            // This uses task instead of super.play so the listener can be attached to the new
            // entry; a null entry gets no listener and so plays no sounds.
            val trackEntry = this@WoodcutterActivity.task.setAnimation(0, animName, false)
            trackEntry?.setListener { state, type, entry, eventName ->
                onEvent(state, type, entry, eventName)
            }
        }
        private fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
            when (eventName) {
                "snd" -> {
                    // The "snd" event plays the chop sound only when it fires as an event report.
                    if (type == SpineTrackEntry.EVENT) {
                        val player = soundPlayer.loadSound(soundName)
                        soundPlayer.bindSound(player)
                    }
                }
            }
        }

    }

    inner class CollectFirewoodAnim : ActionTask() {
        override fun getName() = "collect"

        override fun update(dt: Float) {
            // updateAnimation receives the attach call, so the firewood is fixed to grandpa when
            // that call runs it; onDispose removes it again.
            updateAnimation(0, dt) {
                attachments().attach(
                    0, 2, "firewood", null,
                    0.0f, 1.0f, Vector2(0f), Vector2(-10f, -91f), 0.5f
                )
            }
        }

        override fun play() {
            this@WoodcutterActivity.task.setAnimation(0, "woodcutter/choop_wood_collect", false)

        }
    }

    override fun onEnter() {
        // He starts hidden at the door node, offset 2 along z, before walking in.
        val doorNode = navigation.getNode(2)
        val position = doorNode.getPosition()
        skeletonActor.setWorldX(position.coords[0])
        skeletonActor.setWorldZ(position.coords[1] + 2f)
        skeletonActor.setVisible(false)
        if (!hasFlag(1)) {
            prepareWalk()
            // The stretch step is queued only when the state asks for it and grandpa already
            // carries attachments.
            if (grandpaState.shouldStretch() && !attachments().isEmpty()) {
                enqueueCommand(PrepareTask())
            }
            enqueueCommand(AnimationStart(35))
        } else {
            placeAtPoint(35)
        }

        enqueueCommand(PlayAnimationCommand("woodcutter/choop_wood_start"))
        val chopRandom = Random(Clock.now())
        // Energy sets the chop count: 0.3 gives 5.4, truncated to 5, and any energy from 8/18
        // (about 0.44) upward hits the cap of 8.
        val chopCount = (grandpaState.energy() * 18).toInt().coerceAtMost(8)
        for (i in 0..<chopCount) {
            // nextInt(0, 5) yields 0–4, so 0 and 1 are misses (2 in 5) and 2–4 a clean chop (3 in
            // 5).
            val chopRand = chopRandom.nextInt(0, 5)
            when (chopRand) {
                0 -> {
                    enqueueCommand(ChopWoodAnim("woodcutter/choop_wood_fail", "chop_fail.ogg"))
                }
                1 -> {
                    enqueueCommand(ChopWoodAnim("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))
                }
                else -> {
                    enqueueCommand(ChopWoodAnim("woodcutter/choop_wood", "chop.ogg"))
                    // This reads as tiredness 1, or tiredness 2 with a 33% draw, so level 1 always
                    // rests after a clean chop.
                    if (grandpaState.getTiredness() == 1 || grandpaState.getTiredness() == 2 && chopRandom.nextFloat() < 0.33f) {
                        enqueueCommand(PlayAnimationCommand("woodcutter/choop_wood_idle"))
                    }
                }
            }
            // The sweat chance falls as energy rises: energy 0 gives 0.5 and 0.75 gives
            // sqrt(0.25)·0.5 = 0.25; energy above 1 gives NaN, and the comparison is then false.
            val chance = kotlin.math.sqrt(1f - grandpaState.energy()) * 0.5f
            if (chopRandom.nextFloat() < chance) {
                enqueueCommand(PlayAnimationCommand("woodcutter/choop_sweat"))
            }

        }
        enqueueCommand(PlayAnimationCommand("woodcutter/choop_wood_finish"))
        enqueueCommand(CollectFirewoodAnim())
        // After collecting he turns right and heads back to node 2, where he came in.
        enqueueCommand(TurnCommand(DirectionUtils.RIGHT))
        enqueueCommand(AnimationStart(2))
        enqueueCommand(MoveTask(2, MoveTask.MoveMode.MOVE))
        enqueueCommand(DelayCommand())
        enqueueCommand(createExitTask())
        enqueueCommand(EndEvent())
        // The rain listener is added only after the whole queue is built; onDispose removes it.
        eventDispatcher.addListener("rain", this)
    }

    private fun isRainInterruptible(action: ActionTask): Boolean {
        return action is PlayAnimationCommand
    }

    fun handleRainEvent(event: EventDispatcher.Event) {
        when (event.type) {
            "rain" -> {
                // Every queued PlayAnimationCommand is removed, ChopWoodAnim included, while
                // CollectFirewoodAnim, built on ActionTask, stays.
                scriptController.removeWhere { isRainInterruptible(it) }
            }
        }
    }

}
