package secondidle

import animal.behavior.AnimalState
import app.command.EndEvent
import app.village.cat.CatScript
import app.village.cat.IdleScript
import kotlin.random.Random

/** Resting idle: the cat lies down for a while, then gets up and its idle (IdleScript) ends. */
class SecondIdleActivity : CatScript() {
    override fun onStart() {
        setPose(AnimalState.LIE)
        // Two to five random rest clips while lying.
        repeat(Random.nextInt(2, 6)) { addPlayAnimation(restIdleFrames.random()) }
        setPose(AnimalState.STAND)
        (parent as? IdleScript)?.enqueueCommand(EndEvent())
        onFinish()
    }
}
