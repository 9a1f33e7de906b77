package app.dog

import app.scene.Human
import app.scene.ScriptSpineActor
import kotlin.random.Random

/**
 * A human on the bench pets the lying dog: both play their petting clip the same number of rounds,
 * and the scene finishes once both have played their last one.
 */
class PettingActivity(dogScript: ScriptSpineActor, humanScript: ScriptSpineActor, private val human: Human) :
    TwoActorScript(dogScript, humanScript, StartMode.BOTH) {
    /**
     * One to three rounds, the same count for both actors.
     */
    private val rounds = Random.nextInt(1, 4)
    private var dogRounds = 0
    private var humanRounds = 0
    private var ended = 0

    override fun thinkingA(script: ScriptSpineActor) {
        // Once an actor has played every round, its later turns add nothing.
        if (dogRounds == rounds) return
        dogRounds++
        script.addPlayAnimation("lie/petting_" + human.name.lowercase())
        // Only the last round queues the call to end.
        if (dogRounds == rounds) script.enqueueCallback { end() }
    }

    override fun thinkingB(script: ScriptSpineActor) {
        if (humanRounds == rounds) return
        humanRounds++
        script.addPlayAnimation("bench/dog_scene/pet_dog")
        if (humanRounds == rounds) script.enqueueCallback { end() }
    }

    /**
     * Each actor's last clip calls this once; the scene finishes on the second call.
     */
    private fun end() {
        ended++
        if (ended == 2 && !isFinished()) finish()
    }
}
