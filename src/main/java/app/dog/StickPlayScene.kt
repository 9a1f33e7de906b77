/*
 * Runs a stick-fetch game between grandpa and a dog. onEvenStep rolls the outcome for the next
 * round, then thinkingA and thinkingB queue matching animation sequences on grandpa's script and
 * the dog's script from the shared phase and flags. The first round only whistles and starts the
 * dog's walk. Later rounds throw or fake-throw the stick and may end in a forced release, where
 * the dog is attached to grandpa, or in petting. A stick actor from the spine helper is placed
 * beside the spot by spawnStick and shown or hidden by frame-based commands during pickup and
 * drop.
 */
package app.dog

import rs.core.task.AsyncTask
import util.DirectionUtils
import app.display.Display
import app.grandpa.Grandpa
import app.grandpa.GrandpaBase
import math.Vector2
import dog.AbstractDog
import dog.DogActor
import app.scene.ScriptSpineActor
import app.command.ClearTracksCommand
import app.command.HoldCommand
import app.command.PlayAnimationCommand
import app.spine.actor.SpineLandscapeActor
import rs.core.severe

/**
 * The flags below are rewritten together in onEvenStep, so both actors' thinking methods in a
 * round read one consistent outcome.
 */
class StickPlayScene : PetActivity {

    /**
     * True when the previous round ended in a forced release; it makes the next round skip the
     * pickup and waiting_2 animations.
     */
    private var wasReleased = false
    private var forcedRelease = false
    private var runFailFast = false
    private var petting = false

    /**
     * Fetched once at construction; the drop and pickup commands toggle this instance's
     * visibility.
     */
    private val stickActor = village.spineHelper.getOrCreateStick()

    private var phase: StickState = StickState.IDLE

    companion object {
        private val PLAY_DISTANCE = 120f
        private val HOME_HEIGHT = 517f
        /**
         * Stick position relative to the spot: 55 along the variant direction and 2 in Z.
         */
        private val STICK_OFFSET = Vector2(55f, 2f)

        fun getPlayDistance(): Float {
            return PLAY_DISTANCE
        }
    }

    constructor(grandpa: Grandpa, dog: DogActor) : super("play_dog_stick", grandpa, dog) {
        // The dog distance is set to the play distance, 120.
        dogDistance = PLAY_DISTANCE
    }

    fun getStickActor(): SpineLandscapeActor {
        return stickActor
    }

    /**
     * Example: spotX 300 and spotZ 500 with a variant whose sign is 1 give (355, 502); a sign of
     * -1 would give (245, 502).
     */
    private fun getStickTarget(): Vector2 {
        return Vector2(
            spotX + DirectionUtils.sign(
                variant
            ) * STICK_OFFSET.getCoords()[0], spotZ + STICK_OFFSET.getCoords()[1]
        )
    }

    fun spawnStick() {
        // Looks the stick up again through getOrCreateStick instead of using stickActor, then
        // places it at getStickTarget and shows it.
        val stick = village.spineHelper.getOrCreateStick()
        stick.setWorldPositionXZ(getStickTarget())
        stick.setVisible(true)
    }

    override fun onFinished() {
    }

    /**
     * Rolls the next round: wasReleased copies the outgoing round's forcedRelease except on the
     * first call, while phase is still IDLE. Then phase is THROW_BRING_BACK below 0.7,
     * forcedRelease below 0.3 and runFailFast below 0.3, each from its own Display.randomFloat
     * draw.
     */
    override fun onEvenStep() {
        if (phase != StickState.IDLE) {
            wasReleased = forcedRelease
        }
        phase = if (Display.randomFloat() < 0.7f) {
            StickState.THROW_BRING_BACK
        } else {
            StickState.FAKE_THROW_JUMP_CATCH_BRING_BACK
        }
        forcedRelease = Display.randomFloat() < 0.3f
        // Petting is never combined with a forced release; without one, it gets its own roll below
        // 0.3.
        petting = !forcedRelease
        if (petting) {
            petting = Display.randomFloat() < 0.3f
        }
        runFailFast = Display.randomFloat() < 0.3f
        if (!forcedRelease) {
            // A further roll below 0.1, made only without a forced release, forces petting and
            // sets isWaiting, which makes both thinking methods call waitForGrandpa.
            val needWaiting = Display.randomFloat() < 0.1f
            if (needWaiting) {
                petting = true
                isWaiting = true
            }
        }
    }

    /**
     * Grandpa's queue for one round: round 0 only whistles, and later rounds queue pickup, throw
     * and follow-up for the phase rolled in onEvenStep.
     */
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBase)
        step++
        if (round == 0) {
            whistle(s)
            return
        }
        when (phase) {
            StickState.THROW_BRING_BACK -> {
                // HoldCommand(false) comes before the throw in this phase, but after the fake
                // throw and laugh in the other phase.
                s.enqueueCommand(HoldCommand(false))
                s.enqueueCommand(ClearTracksCommand())
                if (!wasReleased) {
                    s.enqueueCommand(PickupStickAnim("dog/stick_play/pickup_stick"))
                }
                s.addPlayAnimation("dog/stick_play/throw_stick")
                s.enqueueCommand(
                    PlayAnimationCommand(
                        if (Display.randomBoolean()) "dog/stick_play/idle" else "dog/stick_play/idle2"
                    )
                )
                playDogPhase(s)
            }

            StickState.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.enqueueCommand(ClearTracksCommand())
                if (!wasReleased) {
                    s.enqueueCommand(PickupStickAnim("dog/stick_play/pickup_stick"))
                }
                s.addPlayAnimation("dog/stick_play/throw_stick_fake")
                s.enqueueCommand(PlayAnimationCommand("dog/stick_play/laugh"))
                s.enqueueCommand(HoldCommand(false))
                s.enqueueCommand(ClearTracksCommand())
                s.addPlayAnimation("dog/stick_play/throw_stick")
                s.addPlayAnimation("dog/stick_play/happy")
                playDogPhase(s)
            }

            else -> {
                // do nothing
            }
        }

        if (isWaiting) {
            waitForGrandpa(s)
        }
    }

    /**
     * Ends grandpa's round: a forced release attaches the dog at -106 in X around the release
     * animation and detaches it afterward; otherwise petting adds pet_1.
     */
    private fun playDogPhase(script: ScriptSpineActor) {
        if (forcedRelease) {
            script.enqueueCommand(ClearTracksCommand())
            script.enqueueCallback(::attachDog)
            script.addPlayAnimation("dog/stick_play/forced_stick_release")
            script.enqueueCallback(::detachDog)
        } else {
            if (petting) {
                script.enqueueCommand(ClearTracksCommand())
                script.addPlayAnimation("dog/stick_play/pet_1")
            }
        }
    }

    private fun attachDog(it: AsyncTask) {
        grandpa.attachPartner(this.dog, -106f, 0f)
    }

    private fun detachDog(it: AsyncTask) {
        this.grandpa.detachPartner()
    }

    override fun thinkingB(s: ScriptSpineActor) {
        // Fails with the severe message when the script is not an AbstractDog.
        require(s is AbstractDog) { severe("not ScriptDog, s=$s") }
        step++
        if (round == 0) {
            startWalk(s)
            return
        }
        // The dog's sequence follows the same phase: it waits, then runs for the stick (the
        // fail-fast run skips the run back) or runs for nothing before the jump bite.
        when (phase) {
            StickState.THROW_BRING_BACK -> {
                s.addPlayAnimation("grandpa/stick_play/default_to_waiting")
                s.enqueueCommand(ClearTracksCommand())

                if (!wasReleased) {
                    s.addPlayAnimation("grandpa/stick_play/waiting_2")
                }
                if (runFailFast) {
                    s.addPlayAnimation("grandpa/stick_play/run_for_stick_fail_fast")
                } else {
                    s.addPlayAnimation("grandpa/stick_play/run_for_stick")
                    s.addPlayAnimation(
                        "grandpa/stick_play/run_back_with_stick"
                    )
                }
                playGrandpaPhase(s)
            }

            StickState.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.enqueueCommand(ClearTracksCommand())
                s.addPlayAnimation("grandpa/stick_play/default_to_waiting")
                if (!wasReleased) {
                    s.addPlayAnimation("grandpa/stick_play/waiting_2")
                }
                s.addPlayAnimation("grandpa/stick_play/run_for_nothing")
                s.addPlayAnimation("grandpa/stick_play/angry_for_nothing")
                s.enqueueCommand(ClearTracksCommand())
                s.addPlayAnimation("grandpa/stick_play/jump_bite_stick")
                s.addPlayAnimation("grandpa/stick_play/jump_bite_stick_back_fast")
                playGrandpaPhase(s)
            }

            else -> {
                // do nothing
            }
        }
        if (isWaiting) {
            waitForGrandpa(s)
        }
    }

    /**
     * Ends the dog's round: a forced release plays the dog's release animation; otherwise the
     * stick is dropped, and petting moves the dog's worldZ down by one around pet_1 and restores
     * it to spotZ.
     */
    private fun playGrandpaPhase(script: ScriptSpineActor) {
        if (forcedRelease) {
            script.enqueueCommand(ClearTracksCommand())
            script.addPlayAnimation("grandpa/stick_play/forced_stick_release")
        } else {
            script.enqueueCommand(DropStickAnim())
            if (petting) {
                script.enqueueCommand(ClearTracksCommand())
                script.enqueueCallback(::lowerDog)
                script.addPlayAnimation("human/pet/pet_1")
                script.enqueueCallback(::resetDogZ)
            }
        }
    }

    private fun lowerDog(it: AsyncTask) {
        // During petting the dog is drawn one unit in front of the spot depth, then put back to
        // spotZ.
        this.dog.setWorldZ(spotZ - 1f)
    }

    private fun resetDogZ(it: AsyncTask) {
        this.dog.setWorldZ(spotZ)
    }

    enum class StickState() {
        IDLE, THROW_BRING_BACK, FAKE_THROW_JUMP_CATCH_BRING_BACK;
    }

    /**
     * Keeps the stick hidden until the drop animation passes frame 20 at 30 frames per second; for
     * example, trackTime 0.5 gives frame 15 (hidden) and 0.7 gives frame 21 (shown).
     */
    inner class DropStickAnim : PlayAnimationCommand("grandpa/stick_play/drop_stick") {

        init {
            setOnUpdate { syncShownAfterDrop() }
        }

        private fun syncShownAfterDrop() {
            // checkNotNull throws IllegalStateException if track 0 has no entry while this command
            // updates.
            val trackEntry = checkNotNull(getScript().skeletonActor.trackEntries[0])
            val frame = (trackEntry.trackTime * 30f).toInt()
            stickActor.setVisible(frame > 20)
        }
    }

    /**
     * The reverse of DropStickAnim: the stick shows only below frame 20, so at exactly frame 20
     * (trackTime from about 0.667 up to 0.7) both commands hide it.
     */
    private inner class PickupStickAnim(animName: String) : PlayAnimationCommand(animName) {

        init {
            setOnUpdate { syncShownBeforePickup() }
        }

        private fun syncShownBeforePickup() {
            val trackEntry = checkNotNull(getScript().skeletonActor.trackEntries[0])
            val frame = (trackEntry.trackTime * 30f).toInt()
            stickActor.setVisible(frame < 20)
        }
    }
}
