/*
 * Runs a wandering grandpa scene. onEnter chooses one of two point sets, then each reset queues a
 * round of 2–4 mini-scene animations until elapsedTime passes 90, after which the reset queues the
 * exit. onUpdate recomputes the playback speed of the mini-scene animations from heat on every
 * frame. A "rain" listener registered in onEnter clears the queue and replaces it with an umbrella
 * open, a wander, an umbrella close and the exit.
 */
package app.grandpa

import app.command.AnimationStart
import app.command.DelayCommand
import app.command.EndEvent
import app.command.PlayAnimationCommand
import app.event.EventDispatcher
import util.RandomIndexPicker

class GrandpaWanderScene : GrandpaBase("grandpa_wander"), EventDispatcher.EventListener {
    override fun onResetHook() {
        // Past 90 of elapsedTime, a reset ends the scene instead of starting another round.
        if (this.elapsedTime > 90.0f) {
            enqueueCommand(AnimationStart(2))
            enqueueCommand(DelayCommand())
            enqueueCommand(createExitTask())
            enqueueCommand(EndEvent())
        } else {
            enqueueCommand(AnimationStart(this.points))
            // When it is hot, sweat is added with a 30% chance here, and again independently after
            // the round.
            if (this.grandpaState.isHot() && this.random.nextFloat() > 0.7f) {
                enqueueCommand(PlayAnimationCommand("mini_scene/sweat"))
            }
            // The upper bound is exclusive, so 2 to 4 animations are queued.
            val count = this.random.nextInt(2, 5)
            for (i in 0 until count) {
                val animation = this.wanderAnimations[this.indexPicker.next(7)]
                enqueueCommand(PlayAnimationCommand(animation))
            }
            if (this.grandpaState.isHot() && this.random.nextFloat() > 0.7f) {
                enqueueCommand(PlayAnimationCommand("mini_scene/sweat"))
            }
        }
    }

    private val indexPicker: RandomIndexPicker = RandomIndexPicker(2)
    private val wanderAnimations: kotlin.Array<kotlin.String> = arrayOf("mini_scene/forgot_something", "mini_scene/it_seemed", "mini_scene/look_in_the_sky", "mini_scene/scratch_beard", "mini_scene/scratch_head", "mini_scene/pluck_a_flower", "mini_scene/thinkig_like_steve", "mini_scene/sweat")
    /**
     * Set in onEnter and read by onResetHook's wander branch, so onEnter must run before such a
     * reset.
     */
    private lateinit var points: kotlin.Array<kotlin.Int>
    private var speedScale = 1.0f

    override fun initialize() {
        super.initialize()
        playUmbrellaAnimation()
    }

    /**
     * Only the mini-scene animations follow the heat-driven speed; every other animation uses the
     * base scale.
     */
    override fun getAnimationTimeScale(track: kotlin.Int, name: kotlin.String): kotlin.Float {
        return if (this.wanderAnimations.contains(name)) this.speedScale else super.getAnimationTimeScale(track, name)
    }

    override fun getRotationAnimation(walkAnim: kotlin.String, isRotation: kotlin.Boolean): kotlin.String? {
        if (this.wanderAnimations.contains(walkAnim) && isRotation) {
            return "rotation/0"
        }
        return super.getRotationAnimation(walkAnim, isRotation)
    }

    override fun onDispose() {
        super.onDispose()
        this.eventDispatcher.removeListener(this)
    }

    override fun onEvent(event: EventDispatcher.Event) {
        onRain(event)
    }

    override fun onEnter() {
        this.skeletonActor.setSpeedMultiplier(0.65f)
        // Chooses one of two point sets with equal chance; a flagged start places him at a random
        // point from that set.
        this.points = if (this.random.nextBoolean()) arrayOf(8, 9, 34, 2, 3, 18) else arrayOf(1, 23, 0, 5)
        if (hasFlag(1)) {
            this.placeAtPoint(this.points.random())
        } else {
            this.prepareWalk()
            if (this.grandpaState.shouldStretch() && !this.grandpa.hasAttachment()) {
                enqueueCommand(StretchAction())
            }
        }
        super.onEnter()
        // Registered after the base enter; onDispose removes it so a finished scene ignores rain.
        this.eventDispatcher.addListener("rain", this)
    }

    override fun onUpdate(delta: kotlin.Long) {
        // The speed falls linearly with heat: heat 0 gives 0.7 and heat 1 gives about 0.5.
        this.speedScale = (-0.19999999f * this.grandpaState.heatLevel()) + 0.7f
        super.onUpdate(delta)
    }

    fun onRain(event: EventDispatcher.Event) {
        if (event.type == "rain") {
            // Rain is ignored while already reacting to it or finishing
            if (listOf(UmbrellaOpenAction::class, EndEvent::class).contains(this.scriptController.stateType)) {
                return
            }
            // Clearing drops the rest of the wander round before the umbrella sequence is queued.
            this.scriptController.clear()
            enqueueCommand(UmbrellaOpenAction())
            enqueueCommand(AnimationStart(2))
            enqueueCommand(UmbrellaCloseAction())
            enqueueCommand(DelayCommand())
            enqueueCommand(createExitTask())
            enqueueCommand(EndEvent())
        }
    }

    companion object
}
