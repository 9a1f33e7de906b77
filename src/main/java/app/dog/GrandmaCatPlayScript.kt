/*
 * Runs a play session between Grandma (side A) and the cat (side B) at the tree. GoCatPlayActor
 * and CatPlayActor are the two places. Their states walk Grandma in, keep the cat only while
 * Grandma has the play pending, and hand the pair to this script once both are in
 * "cat_play_grandma". After that, thinkingA and thinkingB each add 1 to the shared step and derive
 * the round from it. Round 0 plays the start animations, and each later round below endStep plays
 * default or, when onEvenStep rolled shouldFall, a fall. Round endStep plays the end animation and
 * finishes each side.
 */
package app.dog

import animal.behavior.AnimalState
import animal.behavior.TargetScriptAnimal
import app.village.cat.Cat
import app.village.cat.CatScript
import app.command.ClearTracksCommand
import app.command.PlayIdleCommand
import app.command.WaitActivity
import grandma.Grandma
import grandma.GrandmaScript
import app.scene.ScriptSpineActor
import app.scene.ScriptTargetBase
import app.scene.WalkTarget
import app.spine.actor.SpineLandscapeActor
import level.LevelInfo
import rs.core.task.AsyncTask
import dog.WaitForScript
import util.DirectionUtils
import kotlin.random.Random

class GrandmaCatPlayScript(
    private val grandma: Grandma,
    cat: Cat,
) : CatScriptBase(actorA = grandma, actorB = cat) {
    /**
     * Whether the current round plays the fall animation.
     */
    private var shouldFall = false
    /**
     * Round at which both sides play end, a value from 4 to 9, so rounds 1 up to endStep - 1 (3 to
     * 8 rounds) are play rounds.
     */
    private val endStep = Random.nextInt(4, 10)


    private fun animPrefix(actor: SpineLandscapeActor): String {
        // Keys on the skeleton actor's name: a null name throws IllegalArgumentException, and any
        // name other than the two keys throws NoSuchElementException.
        return mapOf("grandma" to "play_cat", "cat" to "grandma/play").getValue(requireNotNull(actor.name))
    }
    private val treeLevel: LevelInfo
        get() = village.stageHelper.findLevel(LevelInfo.LevelId.TREE)

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandmaScript)
        val animPrefix = animPrefix(s.skeletonActor)
        // From -1, A's first turn makes step 0 and B's makes it 1, both in round 0; with
        // alternating turns, each pair of steps shares one round and one shouldFall roll.
        step += 1
        if (round == 0) {
            s.addPlayAnimation("$animPrefix/start", true)
            return
        }
        // Example: with endStep 4, steps 8 and 9 land here, so each side plays end and then
        // finishes its activity and script.
        if (round >= endStep) {
            s.enqueueCommand(ClearTracksCommand())
            s.addPlayAnimation("$animPrefix/end")
            s.enqueueCallback {
                s.actor.finishActivity()
                s.finish()
            }
            return
        }

        if (shouldFall) {
            s.enqueueCommand(ClearTracksCommand())
            // Grandma picks one of two fall animations at even odds; the cat has only fall.
            val fallAnim = if (Random.nextFloat() < 0.5f) "fall" else "fall_laugh"
            s.addPlayAnimation("$animPrefix/$fallAnim")
            return
        }

        s.enqueueCommand(ClearTracksCommand())
        s.addPlayAnimation("$animPrefix/default")
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is CatScript)
        val animPrefix = animPrefix(s.skeletonActor)
        step += 1
        if (round == 0) {
            s.setPose(AnimalState.STAND)
            s.addPlayAnimation("$animPrefix/start", true)
            return
        }
        if (round >= endStep) {
            s.enqueueCommand(ClearTracksCommand())
            s.addPlayAnimation("$animPrefix/end")
            s.enqueueCallback {
                s.actor.finishActivity()
                s.finish()
            }
            return
        }

        if (shouldFall) {
            s.enqueueCommand(ClearTracksCommand())
            s.addPlayAnimation("$animPrefix/fall")
            return
        }

        s.enqueueCommand(ClearTracksCommand())
        s.addPlayAnimation("$animPrefix/default")
    }

    override fun onEvenStep() {
        // Rolled with a 20% chance each time step becomes even; round 0 returns before reading it.
        shouldFall = Random.nextFloat() < 0.2f
    }

    /**
     * Grandma's place by the tree while she plays with the cat.
     */
    inner class GoCatPlayActor : ScriptTargetBase() {
        init {
            nodeId = START_INDEX
            offsetX = 0f
            // offsetZ is the tree level's z minus node 0's second coordinate, plus 1: a tree z of
            // 300 and a node coordinate of 280 give 21.
            offsetZ = treeLevel.z - village.navigation.getNode(START_INDEX).getPosition().data[1] + 1
            // Faces left while CatPlayActor faces right.
            direction = DirectionUtils.LEFT
            pinned = true
        }

        override fun createTask(spineActor: SpineLandscapeActor): GoCatPlayState {
            return GoCatPlayState()
        }

        inner class GoCatPlayState : GrandmaScript("goCatPlay") {
            val catActor: Cat
                get() = landscapeContext.cat

            override fun onResetHook() {
                // Until both actors are in the play activity, Grandma plays idle/45, walks to a
                // pinned WalkTarget and waits.
                if (!grandmaActor.isActivityActive(ACTIVITY_NAME) || !catActor.isActivityActive(ACTIVITY_NAME)) {
                    addPlayAnimation("idle/45")

                    val moveToPoint = WalkTarget()
                    moveToPoint.pinned = true
                    add(WalkToTargetScript(moveToPoint))

                    enqueueCommand(WaitActivity())
                    return
                }

                // If the cat is already playing, Grandma idles and waits 100 instead of taking
                // over.
                if (catActor.currentActivity == ACTIVITY_NAME) {
                    // The cat is already playing
                    enqueueCommand(PlayIdleCommand(idleAnimationName))
                    enqueueDelay(100L)
                    return
                }

                // Adds a WaitForScript on the cat's script, then queues a callback that records
                // this script as the current action.
                add(
                    WaitForScript(
                        catActor.script
                    )
                )
                enqueueCallback {
                    currentAction = this@GrandmaCatPlayScript
                }
            }

            override fun update() {
                grandmaActor.enterPendingActivity()
            }

            /**
             * Head animations are allowed for every base animation in this state.
             */
            override fun canPlayHeadAnimation(baseAnim: String): Boolean {
                return true
            }
        }
    }

    inner class CatPlayActor : TargetScriptAnimal(LevelInfo.LevelId.TREE) {
        init {
            // Uses the same node 0 as Grandma's target, on the tree level's z, facing right toward
            // her.
            x = village.navigation.getNode(START_INDEX).getPosition().getCoords()[0]
            z = village.stageHelper.findLevel(level).z
            offsets = arrayOf(-100f, 0f)
            direction = DirectionUtils.RIGHT
            pinned = true
            enabled = true
        }

        override fun createTask(spineActor: SpineLandscapeActor): CatScript {
            return CatPlayState()
        }

        private inner class CatPlayState : CatScript() {
            override fun onResetHook() {
                // Outside the play activity, the cat's state finishes at once.
                if (!grandma.isActivityActive(ACTIVITY_NAME) || !cat.isActivityActive(ACTIVITY_NAME)) {
                    onFinish()
                    return
                }

                // Stays only while Grandma has the play pending; otherwise it exits.
                if (grandma.pendingActivity == ACTIVITY_NAME) {
                    // Grandma has already started the play
                    return
                }

                queueScript(ExitScript())
            }

            override fun update() {
                // Each update sets the cat's activity, and onBeforeFinish ends it when the state
                // finishes.
                cat.setActivity(ACTIVITY_NAME)
            }

            override fun onBeforeFinish() {
                cat.finishActivity()
            }
        }
    }

    companion object {
        private const val START_INDEX = 0
        private const val ACTIVITY_NAME = "cat_play_grandma"
    }
}
