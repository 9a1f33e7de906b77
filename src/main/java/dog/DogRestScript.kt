package dog

import animal.behavior.AnimalState

/**
 * Scenario script: after `delayMs` the dog lies down and rests, playing a random lying idle clip
 * with pauses between them.
 */
class DogRestScript(private val delayMs: Long) : AbstractDog("dog_rest") {
    override fun onStart() {
        // A zero or negative delay adds no wait.
        if (delayMs > 0) enqueueDelay(delayMs)
        setPose(AnimalState.LIE)
    }

    /**
     * Each time the queue runs dry, this queues one random lying clip and a 2 to 6 s pause. It
     * never ends the script itself.
     */
    override fun onResetHook() {
        val idles = liePawsIdleAnimations
        addPlayAnimation(idles[random.nextInt(idles.size)])
        enqueueDelay(random.nextInt(2000, 6000).toLong())
    }
}
