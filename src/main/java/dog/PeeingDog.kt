package dog

import actions.BarkActivity
import actions.DigActivity
import app.command.DelayCommand
import app.scene.ActivityResult
import kotlin.random.Random
import sniffing.SniffingActivity
import util.CollectionsUtil

class PeeingDog : AbstractDog() {
    private var chanceOfPeeing = 0.5f

    private fun scheduleIdleActions() {
        playAnimation("walk/start")
        CollectionsUtil.pickWeighted(
            arrayOf(0.5f to { playAnimation("idle/peeing") }, 0.5f to { playAnimation("idle/shakes_off") }))
    }

    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onResetHook() {
        // Queues exactly one follow-up activity, chosen by weight.
        CollectionsUtil.pickWeighted(arrayOf(
            0.7f to { enqueueActivity(SniffingActivity()) },
            0.5f to { enqueueActivity(DigActivity()) },
            0.5f to { enqueueActivity(BarkActivity()) },
            0.2f to { enqueueActivity(DelayCommand()) }))
        // Each reset ends the script with probability chanceOfPeeing, or keeps it alive for
        // another round.
        if (Random.nextFloat() < chanceOfPeeing) {
            onFinish()
        }
    }

    override fun onStart() {
        // Half the time the idle animations play and the script ends. Otherwise start does
        // nothing.
        if (Random.nextFloat() < 0.5f) {
            scheduleIdleActions()
            onFinish()
        }
    }
}
