/*
 * Scripts the "dog_eats_sausage" pet activity as alternating turns: the dog's handler acts when
 * the shared step counter is even and grandpa's when it is odd, and each increments the counter so
 * the other acts next. In round 0 the dog walks over and sits while grandpa whistles. In later
 * rounds onEvenStep draws a random mood, both actors queue matching sugar animations through
 * performMood, and a good outcome adds petting. The mood field is the state both handlers read.
 */
package app.dog

import animal.behavior.AnimalState
import app.grandpa.Grandpa
import app.grandpa.GrandpaBase
import app.scene.ScriptSpineActor
import app.spine.actor.SpineLandscapeActor
import app.command.ClearTracksCommand
import dog.AbstractDog
import dog.DogActor
import kotlin.random.Random
import rs.core.severe

class SausageDogScript(grandpa: Grandpa, dog: DogActor): PetActivity("dog_eats_sausage", grandpa, dog) {
    companion object {
    }

    enum class DogMood {
        IDLE, GOOD_BOY, BAD_BOY
    }

    /**
     * Outcome of the current round, read by both handlers; it stays IDLE through round 0 because
     * onEvenStep only assigns it when round is above zero.
     */
    private var mood = DogMood.IDLE

    init {
        dogDistance = StickPlayScene.getPlayDistance()
    }

    /**
     * Picks the animation prefix by skeleton name. A null name fails requireNotNull, and any name
     * other than the two keys makes getValue throw.
     */
    private fun prefixFor(actor: SpineLandscapeActor): String {
        val table = mapOf("grandpa" to "dog/sugar", "dog" to "grandpa/sugar")
        return table.getValue(requireNotNull(actor.name))
    }

    private fun performMood(actor: ScriptSpineActor) {
        val prefix = prefixFor(actor.skeletonActor)
        when (mood) {
            DogMood.GOOD_BOY -> {
                actor.enqueueCommand(ClearTracksCommand())
                actor.addPlayAnimation("$prefix/start")
                actor.addPlayAnimation("$prefix/wait")
                // Only the grandpa skeleton gets the god_eat clip; any other actor reaching this
                // branch gets good_eat.
                val animation = if (actor.skeletonActor.name == "grandpa") "$prefix/god_eat" else "$prefix/good_eat"
                actor.addPlayAnimation(animation)
            }
            DogMood.BAD_BOY -> {
                actor.enqueueCommand(ClearTracksCommand())
                actor.addPlayAnimation("$prefix/start")
                actor.addPlayAnimation("$prefix/wait")
                actor.addPlayAnimation("$prefix/bad_eat")
                actor.addPlayAnimation("$prefix/ded_angry")
            }
            // IDLE queues nothing, so performMood has no effect until a mood is drawn.
            DogMood.IDLE -> {}
        }
    }

    override fun onBegin() {
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBase)
        // Grandpa acts only on odd steps; for example, step 1 runs here and becomes 2, which hands
        // the next turn to thinkingB.
        if (step % 2 == 0) return
        step++
        if (round == 0) {
            whistle(s)
        } else {
            performMood(s)
            if (mood == DogMood.GOOD_BOY) {
                s.enqueueCommand(ClearTracksCommand())
                s.addPlayAnimation("dog/stick_play/pet_1")
            }
            if (isWaiting) {
                waitForGrandpa(s)
            }
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is AbstractDog) { severe("not ScriptDog, s=$s") }
        // The dog acts only on even steps, the mirror of thinkingA, so the two handlers never both
        // run on the same step value.
        if (step % 2 != 0) return
        step++
        if (round == 0) {
            startWalk(s)
            s.setPose(AnimalState.SIT)
        } else {
            // The dog is raised one unit above spotZ for the eating clips; a good outcome lowers
            // it one unit below before petting.
            s.enqueueCallback { raiseDog() }
            s.setPose(AnimalState.SIT)
            performMood(s)
            if (mood == DogMood.GOOD_BOY) {
                s.enqueueCallback { this.lowerDog() }
                s.setPose(AnimalState.STAND)
                s.enqueueCommand(ClearTracksCommand())
                s.addPlayAnimation("human/pet/pet_1")
            }
            if (isWaiting) {
                waitForGrandpa(s)
            }
        }
    }

    override fun onEvenStep() {
        if (round > 0) {
            // Each outcome has an even chance. Only a good outcome sets isWaiting, which makes
            // both handlers call waitForGrandpa on their turns.
            mood = if (Random.nextDouble() < 0.5f) DogMood.GOOD_BOY else DogMood.BAD_BOY
            if (mood == DogMood.GOOD_BOY) isWaiting = true
        }
    }

    private fun raiseDog() {
        dog.setWorldZ(spotZ + 1f)
    }

    private fun lowerDog() {
        dog.setWorldZ(spotZ - 1f)
    }
}
