package dog

import animal.behavior.AnimalState

/**
 * Scenario script: the dog stands, drinks a few sips and ends when the last clip has played.
 */
class DogDrinkScript : AbstractDog("dog_drink") {
    override fun onStart() {
        setPose(AnimalState.STAND)
        addPlayAnimation("scene/drink/start")
        // Three to six sips between the start and end clips.
        repeat(random.nextInt(3, 7)) { addPlayAnimation("scene/drink/default") }
        addPlayAnimation("scene/drink/end")
        onFinish()
    }
}
