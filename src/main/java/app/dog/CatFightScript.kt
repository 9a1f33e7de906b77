/*
 * Stages a two-cat fight as a pair of script targets and a shared phase machine. placeCatsRandomly
 * picks the fight's direction and startX. CatFightActor and CatChaseActor read those values when
 * they are constructed, so it has to run before those targets are built. The target states bring
 * each cat into the "cat_fight" activity: the first cat walks to its spot and sits, the second is
 * placed ahead and runs back in, and each state stops the other cat's running script. Once the
 * fight runs, thinkingA and thinkingB take turns on the shared step counter, and onEvenStep moves
 * phase from IDLE to FIGHT to FINISH, which plays the fight scene and then ends both sides.
 */
package app.dog

import animal.behavior.AnimalState
import animal.behavior.GoToTargetActivity
import app.village.cat.Cat
import app.village.cat.CatScript
import app.command.EndEvent
import app.command.PlayIdleCommand
import app.command.PlaySceneCommand
import app.command.WaitActivity
import util.DirectionUtils
import rs.core.severe
import app.scene.AnimalWalkTarget
import app.scene.ScriptSpineActor
import app.scene.ScriptTargetBase
import app.spine.actor.SpineLandscapeActor
import level.LevelInfo
import kotlin.random.Random

class CatFightScript(
    val cat1: Cat,
    val cat2: Cat,
) : CatScriptBase(cat1, cat2) {
    /**
     * Activity name that both target states test on each cat before joining the fight.
     */
    val fightName = "cat_fight"


    /**
     * Only onEvenStep changes this, so it moves one phase per round and stays at FINISH.
     */
    private var phase = FightPhase.IDLE

    /**
     * Starts as the first cat's facing and startX as its world X; only placeCatsRandomly replaces
     * them.
     */
    var direction = cat1.direction
        private set
    var startX = cat1.worldX
        private set

    val cat1Type: LevelInfo.LevelId
        get() = cat1.levelId

    fun placeCatsRandomly() {
        // Cats should fight on any place in a viewport
        direction = if (Random.nextBoolean()) DirectionUtils.LEFT else DirectionUtils.RIGHT

        // This is half the viewport width less 76, the same gap used between the two fight
        // targets. Random.nextDouble below throws if this value is not above cat1.width, so the
        // viewport must be wider than 2 × (width + 76).
        val maxOffset = cat1.getViewportWorldXRange().getSize() / 2f - 76f

        // Measured from the off-viewport X on the side opposite to direction, then moved by
        // sign(direction) times a random amount in [cat1.width, maxOffset). Example: viewport 1000
        // and width 100 give maxOffset 424, so startX lies 100 to under 424 units from that point.
        startX = cat1.getOffViewportWorldX(DirectionUtils.opposite(direction)) + DirectionUtils.sign(direction) * Random.nextDouble(cat1.width.toDouble(), maxOffset.toDouble()).toFloat()
    }

    override fun onBegin() {
    }

    /**
     * Runs from the step setter whenever step becomes even.
     */
    override fun onEvenStep() {
        when (phase) {
            FightPhase.IDLE -> phase = FightPhase.FIGHT
            FightPhase.FIGHT -> phase = FightPhase.FINISH
            FightPhase.FINISH -> {}
        }
    }

    /**
     * Acts only while step is odd or the initial -1 (Kotlin's -1 % 2 is -1), then increments it.
     * From -1 the increment reaches 0, so onEvenStep sets FIGHT before the when below runs; from 1
     * it reaches 2 and sets FINISH.
     */
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is CatScript)
        if (step % 2 == 0) return
        step++
        when (phase) {
            FightPhase.FIGHT -> {
                // The scene is queued on this side only, and cat2 is hidden while it plays.
                s.enqueueCommand(PlaySceneCommand("scene/cats_fight/cats_fight"))
                cat2.visible = false
            }

            // On its second turn, the first cat stands, returns to idle and ends both its activity
            // and this script.
            FightPhase.FINISH -> {
                cat1.setPoseState(AnimalState.STAND)
                s.enqueueCommand(PlayIdleCommand("idle/default"))
                s.actor.finishActivity()
                s.finish()
            }
            FightPhase.IDLE -> {}
        }
    }

    /**
     * Acts only on even steps, so it runs only after a turn of thinkingA, and it leaves step odd
     * for thinkingA's next turn.
     */
    override fun thinkingB(s: ScriptSpineActor) {
        require(s is CatScript) { severe("not ScriptCat, s=$s") }
        if (step % 2 != 0) return
        step += 1
        when (phase) {
            FightPhase.FIGHT -> {}
            FightPhase.FINISH -> {
                s.actor.finishActivity()
                s.enqueueCommand(EndEvent())
            }
            FightPhase.IDLE -> {}
        }
    }

    /**
     * Target for the first cat at startX, facing direction; these values are read once, at
     * construction.
     */
    inner class CatFightActor : ScriptTargetBase(startX, cat1Type) {
        init {
            direction = this@CatFightScript.direction
            pinned = true
            enabled = true
        }

        override fun createTask(spineActor: SpineLandscapeActor): CatFightState {
            return CatFightState()
        }

        inner class CatFightState : CatScript() {
            override fun onResetHook() {
                val activityName = fightName

                // Until both cats are in the fight activity, this cat walks to its target and
                // waits for that activity.
                if (!cat1.isActivityActive(activityName) || !cat2.isActivityActive(activityName)) {
                    add(GoToTargetActivity(AnimalWalkTarget(cat)))
                    enqueueCommand(WaitActivity())
                    return
                }

                // If the second cat is already fighting, this state exits instead of taking over.
                if (cat2.currentActivity == activityName) {
                    // The second cat has already joined the fight
                    queueScript(ExitScript())
                    return
                }

                // Stop the second cat's running script.
                val controller = cat2.script
                if (controller != null && controller.isRunning) {
                    controller.stop()
                }

                // Sits the first cat, then queues a callback that records this fight as the
                // current action.
                setPose(AnimalState.SIT)

                enqueueCallback {
                    currentAction = this@CatFightScript
                }
            }

            override fun update() {
                // Each update moves the first cat into its pending activity.
                cat1.enterPendingActivity()
            }
        }
    }

    /**
     * Placed 76 units from startX in sign(direction) and facing the opposite way, so the two
     * targets face each other 76 apart.
     */
    inner class CatChaseActor : ScriptTargetBase(this@CatFightScript.startX + DirectionUtils.sign(this@CatFightScript.direction) * 76f, cat1Type) {
        init {
            direction = DirectionUtils.opposite(this@CatFightScript.direction)
            pinned = true
            enabled = true
        }

        override fun createTask(spineActor: SpineLandscapeActor): CatChaseState {
            return CatChaseState()
        }

        inner class CatChaseState : CatScript() {
            override fun onResetHook() {
                val activityName = fightName

                // While the cats are not both fighting, cat2 is set 239 units from startX on its
                // facing side, its animation track 0 is cleared, it is made visible again
                // (thinkingA hides it during the scene), and it runs to its target.
                if (!cat1.isActivityActive(activityName) || !cat2.isActivityActive(activityName)) {
                    cat2.direction = cat1.direction
                    cat2.worldX = startX + DirectionUtils.sign(cat2.direction) * 239f
                    cat2.spineObject.getState().clearTrack(0)
                    cat2.visible = true

                    val command = GoToTargetActivity(AnimalWalkTarget(cat2))
                    command.motionName = "run"

                    add(command)

                    enqueueCommand(WaitActivity())
                    return
                }

                // Exits unless the first cat is about to enter the fight.
                if (cat1.pendingActivity != activityName) {
                    queueScript(ExitScript())
                    return
                }

                // Stop the first cat's running script.
                val controller = cat1.script
                if (controller != null && controller.isRunning) {
                    controller.stop()
                }
            }

            override fun update() {
                // Each update moves cat2 into its pending activity.
                cat2.enterPendingActivity()
            }
        }
    }

    enum class FightPhase {
        IDLE, FIGHT, FINISH
    }

    companion object
}
