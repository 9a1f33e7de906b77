/*
 * Queues the cat's sitting paw lick: it sits, plays a start clip, one to three lick loops
 * (nextInt's upper bound 4 is excluded) and an end clip.
 */
package firstidle

import animal.behavior.AnimalState
import app.village.cat.CatScript
import kotlin.random.Random

/** Sitting idle: the cat licks its paw. */
class FirstIdleActivity : CatScript() {
    override fun onStart() {
        setPose(AnimalState.SIT)
        addPlayAnimation("sit/sit_lick_front_start")
        repeat(Random.nextInt(1, 4)) { addPlayAnimation("sit/sit_lick_front") }
        addPlayAnimation("sit/sit_lick_front_end")
        onFinish()
    }
}
