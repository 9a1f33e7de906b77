package grandma

import app.dog.TwoActorScript
import app.scene.ScriptSpineActor
import villager.HouseTransition

/**
 * Base of grandma's scripts, her own and her parts of shared scenes: she walks at her own pace,
 * comes out of the house first when she is inside, and the script ends once its queue runs dry.
 */
abstract class GrandmaScript(id: String) : ScriptSpineActor(id) {
    val grandmaActor: Grandma
        get() = skeletonActor as Grandma

    /**
     * The same clip as Grandma's initial animation.
     */
    val idleAnimationName = "idle/0"

    override fun onStart() {
        startWalkAnimation()
    }

    /** Queues her way out of the door when she is still inside the house. */
    protected fun comeOut() {
        // A visible grandma is already out, so nothing is queued.
        if (!actor.isVisible) enqueueCommand(HouseTransition.HomeOutState())
    }

    /**
     * The script ends as soon as its queue runs dry.
     */
    override fun onResetHook() = onFinish()

    /** Once the two-actor scene she is set in has ended, her part of it is over: she leaves its activity. */
    override fun reset() {
        // A finished shared scene ends both her activity and this script, and the normal reset is
        // skipped.
        if ((grandmaActor.currentScene as? TwoActorScript)?.isFinished() == true) return grandmaActor.finishActivity().also { onFinish() }
        super.reset()
    }
}
