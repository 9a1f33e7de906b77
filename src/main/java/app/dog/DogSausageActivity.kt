package app.dog

import animal.behavior.AnimalState
import app.grandpa.Grandpa
import app.grandpa.GrandpaBase
import app.scene.ScriptSpineActor
import dog.AbstractDog
import dog.DogActor
import level.LevelInfo.LevelId
import math.Vector2

/**
 * Grandpa gives the dog a sausage at the bench: he whistles, the dog comes and stands, he holds out
 * the sausage (the sausage prop shows at the dog's mouth) and the dog eats it; then both wait out the
 * scene as in SausageDogScript.
 */
class DogSausageActivity(grandpa: Grandpa, dog: DogActor) : PetActivity("dog_eats_sausage", grandpa, dog) {
    init {
        // The stick play's distance makes the dog stand as far from grandpa as in that scene.
        dogDistance = StickPlayScene.getPlayDistance()
    }

    override val place: LevelId
        get() = LevelId.BENCH

    override fun prepare() {
        // super picks variant, spotZ and a random spotX; only spotX is replaced, and dogX follows
        // from it.
        super.prepare()
        // The spot is the bench node, so grandpa stands by the bench.
        spotX = village.navigation.getNode(BENCH_NODE).getPosition().data[0]
    }

    /**
     * Created on first use, when the sausage is first shown.
     */
    private val sausage by lazy { village.spineHelper.getOrCreateSausage() }

    override fun thinkingA(script: ScriptSpineActor) {
        require(script is GrandpaBase)
        // Grandpa acts on odd steps and the dog on even ones, as in SausageDogScript.
        if (step % 2 == 0) return
        // Raising step hands the next turn to the dog.
        step++
        if (round == 0) {
            whistle(script)
            return
        }
        script.addPlayAnimation("dog/eat/sausage_start")
        // The prop shows during the sausage clip and hides again before the end clip.
        script.enqueueCallback { showSausage(true) }
        script.addPlayAnimation("dog/eat/sausage")
        script.enqueueCallback { showSausage(false) }
        script.addPlayAnimation("dog/eat/sausage_end")
        waitForGrandpa(script)
    }

    override fun thinkingB(script: ScriptSpineActor) {
        require(script is AbstractDog)
        if (step % 2 != 0) return
        step++
        if (round == 0) {
            startWalk(script)
            script.setPose(AnimalState.STAND)
            return
        }
        script.addPlayAnimation("grandpa/eat/sausage")
        script.setPose(AnimalState.SIT)
        waitForGrandpa(script)
    }

    private fun showSausage(visible: Boolean) {
        // It is placed at the dog's x, 1 unit lower in z, before it shows. Hiding leaves it where
        // it was.
        if (visible) sausage.setWorldPositionXZ(Vector2(dogX, spotZ - 1f))
        sausage.setVisible(visible)
    }

    companion object {
        private const val BENCH_NODE = 34
    }
}
