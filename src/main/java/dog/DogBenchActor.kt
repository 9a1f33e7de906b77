package dog

import animal.behavior.AnimalState

/**
 * The dog at the bench while music plays: it sits and howls along now and then, and gets up and
 * ends once the music has stopped.
 */
class DogBenchActor : AbstractDog() {
    override fun onStart() {
        setPose(AnimalState.SIT)
    }

    override fun onResetHook() {
        // This is checked each time its queue runs dry. Once "music_play" is gone, it stands and
        // ends.
        if (!eventDispatcher.contains("music_play")) {
            setPose(AnimalState.STAND)
            onFinish()
            return
        }
        // Otherwise one or two howls, then a pause of 3 to just under 8 s.
        enqueueCommand(HowlActivity(random.nextInt(1, 3)))
        enqueueDelay(random.nextInt(3000, 8000).toLong())
    }
}
