/*
 * Fills the dog's round with random actions. On start, half the time it walks off peeing or
 * shaking itself off and finishes. On each reset it queues one weighted pick of sniffing, digging,
 * barking or a delay, then finishes with chance finishChance.
 */
package dog

import actions.BarkActivity
import actions.DigActivity
import app.command.DelayCommand
import app.scene.ActivityResult
import kotlin.random.Random
import sniffing.SniffingActivity
import util.CollectionsUtil

class PeeingDog : AbstractDog() {
    private var finishChance = 0.5f

    private fun scheduleIdleActions() {
        addPlayAnimation("walk/start")
        CollectionsUtil.pickWeighted(
            arrayOf(0.5f to { addPlayAnimation("idle/peeing") }, 0.5f to { addPlayAnimation("idle/shakes_off") }))
    }

    /**
     * Accepts every activity id without inspecting it.
     */
    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onResetHook() {
        CollectionsUtil.pickWeighted(arrayOf(
            0.7f to { enqueueCommand(SniffingActivity()) },
            0.5f to { enqueueCommand(DigActivity()) },
            0.5f to { enqueueCommand(BarkActivity()) },
            0.2f to { enqueueCommand(DelayCommand()) }))
        // Each reset ends the script with probability finishChance, or keeps it alive for
        // another round.
        if (Random.nextFloat() < finishChance) {
            onFinish()
        }
    }

    override fun onStart() {
        // When this misses, onStart queues nothing and does not finish, so all behaviour comes
        // from later resets.
        if (Random.nextFloat() < 0.5f) {
            scheduleIdleActions()
            onFinish()
        }
    }
}
