/*
 * Plays a bench petting scene shared between a sitting actor on side A and a bench on side B. The
 * two think methods share remaining, petCount and finishBench. Side A counts down two petting
 * passes, each side plays its call-and-start intro while petCount is below 2, and both sides play
 * the pet loop, then an end animation once remaining reaches 0. A's next turn after that queues
 * EndEvent and sets finishBench so that B ends on its turn too; onFinished then ends any petting
 * still running and resets the bench's pseudo-Z.
 */
package app.dog

import app.village.cat.BenchSitActivity
import app.command.ClearTracksCommand
import app.command.EndEvent
import app.command.DelayCommand
import app.command.PlaySoundCommand
import grandma.BenchActor
import app.scene.ScriptSpineActor
import rs.core.task.AsyncTask

class CatPetScript(a: ScriptSpineActor, b: ScriptSpineActor) : TwoActorScript(a, b, TwoActorScript.StartMode.BOTH) {
    /**
     * Only side A decrements this; when it is 0, A ends and B plays its end animation.
     */
    private var remaining = 2
    private var finishBench = false
    /**
     * Both sides increment this, so each intro plays once if turns alternate A, B, A, B: A's first
     * turn makes it 1, B's makes it 2, and later turns skip the intro.
     */
    private var petCount = 0

    override fun onFinished() {
        val target = a
        check(target is BenchSitActivity)
        if (target.petting) {
            target.endPet()
        }

        val bench = b
        check(bench is BenchActor)
        // Replaces the pseudo-Z that thinkingB set with NaN.
        bench.skeletonActor.setPseudoZ(Float.NaN)
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is BenchSitActivity)
        // Sets finishBench so the bench side finishes on its next turn as well.
        if (remaining == 0) {
            s.scriptController.startCommand(EndEvent())
            finishBench = true
            return
        }
        remaining--

        if (petCount != 2) {
            s.beginPet()

            s.enqueueCommand(ClearTracksCommand())
            s.addPlayAnimation("grandma/pet/call_cat", true)

            s.enqueueCommand(ClearTracksCommand())

            val meowSound = PlaySoundCommand("core/cat-01")
            meowSound.setDelay(500)
            meowSound.setVolume(0.1f)
            s.enqueueCommand(meowSound)

            s.addPlayAnimation("grandma/pet/start")
            petCount += 1;
        }

        s.enqueueCommand(ClearTracksCommand())

        val purrSound = PlaySoundCommand("village/cat_purr_long.ogg")
        purrSound.setDelay(500)

        s.enqueueCommand(purrSound)

        s.addPlayAnimation("grandma/pet/pet_cat")
        // True on A's second turn (remaining goes 2 → 1 → 0), so the end animation and
        // PetEndAction follow the last pet loop.
        if (remaining == 0) {
            s.enqueueCommand(ClearTracksCommand())
            s.addPlayAnimation("grandma/pet/end")
            s.add(PetEndAction(s))
        }
    }

    /**
     * Ends the petting pose and shifts the actor back by the pet anchor offset.
     */
    private class PetEndAction(private val script: ScriptSpineActor) : AsyncTask() {
        override fun doStart() {
            (script as BenchSitActivity).endPet()
            val actor = script.actor
            // Subtracts the anchor's first coordinate scaled to the screen: an anchor of 40 at
            // scale 0.5 moves the actor by 20.
            actor.setScreenX(actor.screenX - BenchSitActivity.getAnchor().getCoords()[0] * actor.screenScale)
            script.enqueueCommand(DelayCommand(0))
            done()
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        check(s is BenchActor)

        if (finishBench) {
            s.scriptController.startCommand(EndEvent())
            return
        }

        if (petCount != 2) {
            // Pseudo-Z is node 34's second coordinate plus 64.
            s.skeletonActor.setPseudoZ(s.navigation.getNode(34).getPosition().getCoords()[1] + 65f - 1)

            s.enqueueCommand(ClearTracksCommand())
            s.addPlayAnimation("bench/cat_scene/call_cat")

            s.enqueueCommand(ClearTracksCommand())
            s.addPlayAnimation("bench/cat_scene/start")
            petCount += 1;
        }

        s.enqueueCommand(ClearTracksCommand())
        s.addPlayAnimation("bench/cat_scene/pet_cat")
        // Reached on B's second turn, after A has brought remaining to 0.
        if (remaining == 0) {
            s.enqueueCommand(ClearTracksCommand())
            s.addPlayAnimation("bench/cat_scene/end")
        }
    }
}
