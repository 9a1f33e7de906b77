package app.cow

import animal.behavior.AnimalWalkScript
import cow.CowScript
import kotlin.random.Random

/**
 * The cow grazes far off in the field behind the pasture (the summer track): it is put there and
 * plays the grazing clip for a while; variant n stands n * 200 units further to the left. The
 * action name is the clip folder ("pasture" unless set).
 */
class FarGrazeTask(private val variant: Int) : AnimalWalkScript("far_graze") {
    private var actionName = "pasture"

    fun setActionName(name: String) {
        actionName = name
    }

    override fun onStart() {
        val home = CowScript.pasture(navigation)
        // Each variant step moves the spot 200 units left: variant 2 stands at home.x - 400.
        actor.worldX = home.x - variant * 200f
        // FAR puts the cow 500 units past the pasture point in z.
        actor.worldZ = home.y + FAR
        actor.isVisible = true
        // The upper bound is exclusive, so this gives four to seven grazing clips, then one idle.
        repeat(Random.nextInt(4, 8)) { addPlayAnimation("$actionName/default_head_pinching_grass") }
        addPlayAnimation("$actionName/idle")
    }

    override fun onResetHook() = onFinish()

    companion object {
        const val FAR = 500f
    }
}
