package secondidle

import animal.behavior.AnimalState
import app.village.cat.CatScript
import kotlin.random.Random

/** Resting idle: the cat lies down for a while, then gets up. */
class SecondIdleActivity : CatScript() {
    override fun onStart() {
        setPose(AnimalState.LIE)
        repeat(Random.nextInt(2, 6)) { addPlayAnimation(restIdleFrames.random()) }
        setPose(AnimalState.STAND)
        onFinish()
    }
}
