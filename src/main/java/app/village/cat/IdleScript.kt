/*
 * Sitting idle behaviour. Each reset picks one of two idle activities with equal weight and, half
 * the time, also plays a random sit idle clip. On activation a standing cat may first take a short
 * idle walk, unless setIdleEnabled(false) was called. It passes on every activity request.
 */
package app.village.cat

import animal.behavior.AnimalState
import util.CollectionsUtil
import firstidle.FirstIdleActivity
import kotlin.random.Random
import secondidle.SecondIdleActivity
import app.scene.ActivityResult

class IdleScript : CatScript() {
    private var idleEnabled = true
    override fun onResetHook() {
        CollectionsUtil.pickWeighted(arrayOf(
            0.5f to { startFirstActivity(this) },
            0.5f to { startSecondActivity(this) },
        ))
        if (Random.nextFloat() < idleChance) {
            playIdleAnimation()
        }
    }

    private var idleChance = 0.5f


    private fun startFirstActivity(script : IdleScript) {
        script.add(FirstIdleActivity())
    }

    private fun startSecondActivity(script : IdleScript) {
        script.add(SecondIdleActivity())
    }


    fun setIdleEnabled(idleEnabled: Boolean) {
        this.idleEnabled = idleEnabled
    }

    override fun onActivate() {
        // Only a standing cat can start the walk, and then only on half the activations.
        if (idleEnabled && cat.pose === AnimalState.STAND && Random.nextFloat() < 0.5f) {
            add(IdleWalkActivity())
        }
    }

    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }
}
