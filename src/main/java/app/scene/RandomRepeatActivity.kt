package app.scene

import kotlin.random.Random

/**
 * Base class for activities that finish at random or after a tick limit
 */
abstract class RandomRepeatActivity: ScriptSpineActor("randomRepeat") {

    var threshold = 0.5f

    private var chanceScale = 1f

    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    private var tickCount = 0

    private var maxTicks = 50

    /**
     * Each reset counts one tick and ends the activity with chance threshold / chanceScale, 0.5 by
     * default, or for certain once tickCount passes maxTicks, on the 51st reset.
     */
    override fun reset() {
        super.reset()

        // tickCount is never reset here, so the tick limit counts across the whole life of the
        // instance.
        tickCount++
        if (Random.nextFloat() < threshold / chanceScale || tickCount > maxTicks)  {
            onFinish()
        }
    }

}
