/*
 * Walks an animal to a given target and lets it idle at chill points found by a TargetFinder along
 * the way. Each reset advances a small state machine. Arriving at the final target finishes the
 * script, and finishing a chill stop hands over to the animal's idle script if it has one.
 * Otherwise the finder supplies a new chill point, or on null sends the animal to the final
 * target. onStart must run before any reset, because it creates the finder.
 */
package animal.behavior

import app.scene.ActivityResult
import app.scene.WalkTarget
import app.spine.actor.SpineLandscapeActor
import common.DefaultConfig

class ChillScript(target: WalkTarget) : AnimalWalkScript("chill") {
    private lateinit var helper: TargetFinder
    /**
     * Null before the first target is chosen and after each reset consumes it.
     */
    private var state: ChillScript.ChillState? = null
    private var forceTarget: Boolean = false
    private val targetGate: WalkTarget
    private var isHusk = true
    private var startX = Float.NaN
    private var startZ = Float.NaN

    init {
        targetGate = target
    }

    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onResetHook() {
        val state = this.state
        if (state === ChillState.TARGET) {
            this.state = null
            onFinish()
            return
        }
        // After a chill stop, the animal idles with its idle script when there is one.
        // Otherwise a new target is searched.
        if (state === ChillState.CHILL) {
            this.state = null
            val idle = animal.idleScript
            if (idle != null) {
                add(idle)
                setPose(AnimalState.STAND)
                return
            }
        }
        if (forceTarget) {
            enterTarget()
            return
        }
        val target = helper.findTarget(targetGate)
        when (target) {
            null -> enterTarget()
            else -> enterChill(target)
        }
    }

    override fun onStart() {
        helper = TargetFinder(actor)
        // Debug configuration moves the finder at 1.1 instead of 0.1.
        helper.setSpeed(if (DefaultConfig.debug) 1.1f else 0.1f)
        motion.inertiaMode = SpineLandscapeActor.InertiaMode.NO_INERTIA
        startX = actor.worldX
        startZ = actor.worldZ
        setPose(AnimalState.STAND)
    }

    private fun enterChill(target: WalkTarget) {
        state = ChillState.CHILL
        add(GoToTargetActivity(target))
    }

    private fun enterTarget() {
        state = ChillState.TARGET
        add(GoToTargetActivity(targetGate))
    }

    private enum class ChillState {
        CHILL,
        TARGET
    }
}
