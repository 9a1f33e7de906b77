package app.dog

import app.grandpa.GrandpaArtist
import app.scene.ScriptSpineActor
import kotlin.random.Random

/**
 * Grandpa paints grandma's portrait: she takes the pose and holds it while he paints the six
 * portrait frames (an idle frame now and then); when he has finished she leaves the pose, and the
 * scene finishes once both are done.
 */
class MonaLisaActivity(painter: ScriptSpineActor, model: ScriptSpineActor, mode: StartMode) : TwoActorScript(painter, model, mode) {
    private var frame = -1
    private var painted = false
    // 0: not posing yet, 1: posing, 2: left the pose
    private var modelState = 0

    override fun thinkingA(script: ScriptSpineActor) {
        if (painted) return
        // The first call only plays the start clip. frame becomes 0, and later calls paint frames
        // 0, 1, ...
        if (frame < 0) {
            script.addPlayAnimation("artist/monalisa/start")
        } else {
            // On one call in three, a random idle clip plays before the frame.
            if (Random.nextInt(3) == 0) script.addPlayAnimation(GrandpaArtist.getMonalisaIdle()[Random.nextInt(GrandpaArtist.getMonalisaIdle().size)])
            script.addPlayAnimation(GrandpaArtist.getMonalisaPaint()[frame])
        }
        // After the increment, reaching the frame count means the last frame is queued. With six
        // frames this happens on the seventh call.
        frame++
        if (frame == GrandpaArtist.getMonalisaPaint().size) {
            painted = true
            script.addPlayAnimation("artist/monalisa/finish")
            script.enqueueCallback { end() }
        }
    }

    override fun thinkingB(script: ScriptSpineActor) {
        when {
            modelState == 0 -> {
                modelState = 1
                script.addPlayAnimation("mona/start")
            }
            // She holds the pose while painted is false; her first turn after that leaves the
            // pose.
            modelState == 1 && !painted -> script.addPlayAnimation("mona/default")
            modelState == 1 -> {
                modelState = 2
                script.addPlayAnimation("mona/end")
                script.enqueueCallback { end() }
            }
        }
    }

    private var done = 0

    /**
     * Each actor's last callback calls end once. The scene finishes on the second call, and never
     * twice.
     */
    private fun end() {
        done++
        if (done == 2 && !isFinished()) finish()
    }
}
