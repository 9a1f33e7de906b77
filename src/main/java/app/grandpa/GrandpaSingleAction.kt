/*
 * Stages one short grandpa scene picked by the constructor index: a clip at the house door, or a
 * walk to node 20 to feed the chickens and back. buildScript hides him at the door node, looks the
 * index up in a table of action classes, and queues either the door action alone or the home-out,
 * the path moves, the feeding, the way back and the home-in state, each ending in EndEvent. Door
 * actions place him beside node 2 and play their clip together with the door controller. When
 * track 0 completes they hide him at the node again; the candle one also relights him every frame
 * while it plays.
 */
package app.grandpa

import color.ColorTransform
import color.ColorTransformUtils
import math.Color
import math.MathHelper
import math.Vector3
import app.scene.HouseLandscape
import task.ActionFactory
import app.command.ActionTask
import app.command.DelayCommand
import app.command.EndEvent
import app.command.MoveTask
import util.DirectionUtils

/**
 * actionIndex runs from 0 to 5 in the table inside buildScript; 1 and 2 both give the chicken
 * feeding, and the others give the door clips.
 */
class GrandpaSingleAction(private val actionIndex: Int) : GrandpaBase("grandpa_single_action") {
    private val actionFactory = ActionFactory()
    /**
     * Shared with FeedChickenAction: it stays true until the flock has been fed in the current run
     * of that action, and start sets it back to true.
     */
    private var feedPending = true
    /**
     * Clips after which a turn uses rotation/0 instead of the walk's own turn (see
     * getRotationAnimation).
     */
    private val walkBypassAnims: Array<String> = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle"
    )

    /**
     * Each creator ignores its arguments and returns a new inner action of the class it is
     * registered under.
     */
    init {
        actionFactory.register(ShakeFistAction::class) { args -> createShakeFistAction(args) }
        actionFactory.register(FeedChickenAction::class) { args -> createFeedChickenAction(args) }
        actionFactory.register(GoOutWithGunAction::class) { args -> createGoOutWithGunAction(args) }
        actionFactory.register(PeepOutAction::class) { args -> createPeepOutAction(args) }
        actionFactory.register(PeepOutCandleAction::class) { args -> createPeepOutCandleAction(args) }
    }

    /**
     * Left empty, so a queue that runs dry queues nothing, unlike the base's walk to the door; the
     * script ends through its own EndEvent.
     */
    override fun onResetHook() {
    }

    /**
     * The base's getTurnAnimations calls this with the current clip: leaving feed_chicken turns
     * with rotation/0, while leaving walk/0 gets the base's null, so the walk's own turn is used.
     */
    override fun getRotationAnimation(walkAnim: String, isRotation: Boolean): String? {
        if (!walkBypassAnims.any { it == walkAnim }) {
            return super.getRotationAnimation(walkAnim, isRotation)
        }
        return "rotation/0"
    }

    /**
     * The four door clips cut in with no blend from whatever played before; every other pair falls
     * to the base, which also gives umbrella/end_left zero.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        when (next) {
            "mini_scene/go_out_with_a_gun" -> return 0.0f
            "mini_scene/peep_out_candle" -> return 0.0f
            "mini_scene/peep_out" -> return 0.0f
            "mini_scene/shake_ones_fist" -> return 0.0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun buildScript() {
        // He is hidden at node 2, 2 beyond it in z; because he is hidden, prepareWalk below queues
        // the house exit.
        val doorSpot = navigation.getNode(2).getPosition()
        skeletonActor.setWorldX(doorSpot.values()[0])
        skeletonActor.setWorldZ(doorSpot.values()[1] + 2.0f)
        skeletonActor.setVisible(false)
        val validIds = listOf(9, 0, 1, 3)
        val actionTypes = arrayOf(
            ShakeFistAction::class,
            FeedChickenAction::class,
            FeedChickenAction::class,
            GoOutWithGunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class
        )
        // Index 3, for example, gives GoOutWithGunAction; an index outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException here.
        val actionType = actionTypes[actionIndex]
        val doorActions = listOf(
            ShakeFistAction::class,
            GoOutWithGunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class
        )
        // Door actions need no walk: the action alone is queued, and it leaves him hidden at node
        // 2 before the EndEvent.
        if (doorActions.contains(actionType)) {
            enqueueCommand(actionFactory.create(actionType))
        } else {
            val locationIndex = validIds.random()
            // Only FeedChickenAction reaches this branch, so the walk targets node 20.
            val actualLocation = if (actionType == FeedChickenAction::class) 20 else locationIndex
            val path = navigation.findPath(currentNodeId(), actualLocation)

            // He was hidden above, so this queues the home-out state ahead of the moves.
            prepareWalk()
            // Walk out along the path, skipping the node the actor already stands on
            for (i in 1 until path.size) {
                enqueueCommand(MoveTask(path[i], MoveTask.MoveMode.MOVE))
            }
            enqueueCommand(actionFactory.create(actionType))
            if (actionType == FeedChickenAction::class) {
                enqueueCommand(FeedChickenAction())
            }

            // Walk back the same way
            for (i in path.size - 2 downTo 0) {
                enqueueCommand(MoveTask(path[i], MoveTask.MoveMode.MOVE))
            }
            // After the pause he goes back in through the home-in state, and EndEvent closes the
            // script.
            enqueueCommand(DelayCommand())
            enqueueCommand(createExitTask())
        }
        enqueueCommand(EndEvent())
    }

    private fun createShakeFistAction(args: Array<Any?>): ActionTask {
        return ShakeFistAction()
    }

    private fun createFeedChickenAction(args: Array<Any?>): ActionTask {
        return FeedChickenAction()
    }

    private fun createGoOutWithGunAction(args: Array<Any?>): ActionTask {
        return GoOutWithGunAction()
    }

    private fun createPeepOutAction(args: Array<Any?>): ActionTask {
        return PeepOutAction()
    }

    private fun createPeepOutCandleAction(args: Array<Any?>): ActionTask {
        return PeepOutCandleAction()
    }

    companion object

    // The states in which Grandpa lets a single action be interrupted (Grandpa.isInterruptible).
    class WaitState : DelayCommand()
    class LookState : DelayCommand()
    class RestState : DelayCommand()

    /**
     * anim plays on his track 0, and doorName plays on the house door through the door controller.
     */
    abstract inner class DoorAction(
        private val anim: String,
        private val doorName: String
    ) : ActionTask() {

        /**
         * An empty track 0 counts as ended, so the action also finishes if no clip is set.
         */
        override fun update(dt: Float) {
            val trackEntries = skeletonActor.trackEntries
            val animationEnded = trackEntries[0]?.isComplete() ?: true
            if (animationEnded) {
                // He is put back at node 2, on the ground and hidden, where buildScript left him.
                val spot = navigation.getNode(2).getPosition()
                skeletonActor.setWorldX(spot.values()[0])
                skeletonActor.setWorldY(0.0f)
                skeletonActor.setWorldZ(spot.values()[1])
                skeletonActor.setVisible(false)
                finish()
            }
        }

        override fun start() {
            val spot = navigation.getNode(2).getPosition()
            // He starts 100 units left of node 2 and 25 below the ground, facing right, with a
            // depth just past the door's.
            skeletonActor.setWorldX(spot.values()[0] - 100.0f)
            skeletonActor.setWorldY(-25.0f)
            skeletonActor.setWorldZ(spot.values()[1] + 2.0f)
            actorDirection = DirectionUtils.RIGHT
            skeletonActor.setVisible(true)
            skeletonActor.setPseudoZ(HouseLandscape.doorPseudoZ() + 1.0f)
            skeletonActor.trackAnimationNames()[0] = ""
            task.setAnimation(0, anim, false, false)
            // The door's move starts at once, and its idle loop is queued to follow that move.
            landscapeContext.doorController.playAnimation(doorName, timeScale)
            landscapeContext.doorController.playAnimation("idle", timeScale, true)
            // Only the x and z velocity is zeroed; y is left as it is.
            val velocity = motion.velocity
            velocity.values()[0] = 0.0f
            velocity.values()[2] = 0.0f
        }
    }

    inner class ShakeFistAction : DoorAction("mini_scene/shake_ones_fist", "shake one's fist") {
        private val myName = "fist"

        override fun getName(): String {
            return myName
        }
    }

    inner class GoOutWithGunAction : DoorAction("mini_scene/go_out_with_a_gun", "go out with a gun") {
        private val myName = "gun"

        override fun getName(): String {
            return myName
        }
    }

    inner class PeepOutAction : DoorAction("mini_scene/peep_out", "peep_out") {
        private val myName = "peepOut"

        override fun getName(): String {
            return myName
        }
    }

    inner class PeepOutCandleAction : DoorAction("mini_scene/peep_out_candle", "peep_out_candle") {
        private val myName = "peepOutCandle"

        override fun getName(): String {
            return myName
        }

        override fun update(dt: Float) {
            val trackEntry = skeletonActor.trackEntries[0]
            when {
                // Unlike the other door actions, a missing clip finishes without moving or hiding
                // him and without taking the candle light off.
                trackEntry == null -> finish()
                trackEntry.isComplete() -> {
                    val position = navigation.getNode(2).getPosition()
                    skeletonActor.setWorldX(position.values()[0])
                    skeletonActor.setWorldY(0.0f)
                    skeletonActor.setWorldZ(position.values()[1])
                    skeletonActor.setVisible(false)
                    restoreColor()
                    finish()
                }
                else -> {
                    val trackTime = trackEntry.getTrackTime()
                    val duration = trackEntry.getTrackDuration()
                    // The share of the clip played so far, from 0 to 1.
                    val progress = trackTime / duration
                    // Candle light fades in at the start of the animation and out at its end
                    var opacity = MathHelper.smoothStep(0.0f, 0.11818182f, progress) * MathHelper.smoothStep(1.0f, 0.8954545f, progress)
                    // The opacity is then scaled by a factor taken from the sun's elevation.
                    val nightFactor = ColorTransformUtils.fadeFactor(landscape.context.sunElevation(), 30.0f, 0.25f)
                    opacity *= nightFactor
                    // An orange glow with the opacity as its alpha; at full opacity the body gets
                    // half of the premultiplied colour, (0.5, 0.3, 0.05).
                    val glow = Color(1.0f, 0.6f, 0.1f, opacity)
                    val ambientMix = ColorTransformUtils.mixFactor(landscape.context.light().ambient.intensity())
                    // The copy is taken before the scene light is applied, so the blend below
                    // mixes the glow-tinted lit transform with the unlit one by the ambient
                    // factor; it is rebuilt from a fresh transform every frame.
                    val tint = spineObject.requestColorTransform()
                    val unlitTint = ColorTransform.copy(tint)
                    landscape.context.light().applyTo(tint, skeletonActor.getDistanceMeters(), "light")
                    val glowRgb = Vector3(glow.values()[0], glow.values()[1], glow.values()[2])
                    val premultiplied = Vector3(
                        glowRgb.values()[0] * glow.values()[3],
                        glowRgb.values()[1] * glow.values()[3],
                        glowRgb.values()[2] * glow.values()[3]
                    )
                    val halfGlow = Vector3(
                        premultiplied.values()[0] * 0.5f,
                        premultiplied.values()[1] * 0.5f,
                        premultiplied.values()[2] * 0.5f
                    )
                    spineObject.setColorTransform(ColorTransform.interpolate(
                        ColorTransform.tint(tint, Color(halfGlow, 1.0f)),
                        unlitTint,
                        ambientMix
                    ))
                    spineObject.applyColorTransform()
                    // The candle and flame slots get a white of 1.75 at the glow's alpha; the
                    // glare slot gets the glow times 1.75, that is (1.75, 1.05, 0.175), at 0.6 of
                    // that alpha.
                    spineObject.setSlotColorTransform("candle", ColorTransform.tint(tint, Color(Vector3(1.75f), glow.values()[3])), true)
                    spineObject.setSlotColorTransform("flame", ColorTransform.tint(tint, Color(Vector3(1.75f), glow.values()[3])), true)
                    val glareRgb = Vector3(glow.values()[0], glow.values()[1], glow.values()[2])
                    val brightGlare = Vector3(
                        glareRgb.values()[0] * 1.75f,
                        glareRgb.values()[1] * 1.75f,
                        glareRgb.values()[2] * 1.75f
                    )
                    spineObject.setSlotColorTransform("fx_0003_glare_2", ColorTransform.tint(tint, Color(brightGlare, glow.values()[3] * 0.6f)), true)
                }
            }
        }
    }

    inner class FeedChickenAction : ActionTask() {
        private val myName = "feedChicken"

        override fun getName(): String {
            return myName
        }

        override fun update(dt: Float) {
            val trackEntry = skeletonActor.trackEntries[0]
            // The flock gets 25 once, when the clip passes 15%: with a 2 s clip, on the first
            // frame past 0.3 s. No feeding happens while track 0 is empty.
            if (feedPending && trackEntry != null) {
                val trackTime = trackEntry.getTrackTime()
                val duration = trackEntry.getTrackDuration()
                // Chickens are fed once, shortly after the throwing motion begins
                if (trackTime / duration > 0.15f) {
                    landscapeContext.chickenFlock.feed(25)
                    feedPending = false
                }
            }
            updateAnimation(0, dt)
        }

        override fun start() {
            // Reset here so each run of the action feeds once.
            feedPending = true
            task.setAnimation(0, "feed_chicken", false, false)
        }
    }
}

/** The names of the clips on the tracks (a copy: setAnimation restarts a clip anyway). */
private fun app.spine.actor.SpineLandscapeActor.trackAnimationNames() = trackNames.toTypedArray()

/** A door move starts at once; a looping one (its idle) waits for the move to end. */
private fun controller.DoorController.playAnimation(name: String, timeScale: Float, loop: Boolean = false) =
    if (loop) play(name, timeScale, true) else animate(name, timeScale)

/** The door is drawn at the depth of the house door, node 2. */
private fun HouseLandscape.Companion.doorPseudoZ() = app.navigation.Navigation.mapPosition(2).y

/** Takes the candle light off him again. */
private fun GrandpaSingleAction.restoreColor() {
    spineObject.setColorTransform(ColorTransform.fromAlpha(1f))
    spineObject.applyColorTransform()
    // These are the same three slots the candle frames tint, so none of them keeps the glow.
    for (slot in arrayOf("candle", "flame", "fx_0003_glare_2")) spineObject.setSlotColorTransform(slot, ColorTransform.fromAlpha(1f))
}
