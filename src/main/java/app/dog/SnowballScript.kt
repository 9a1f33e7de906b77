/*
 * Runs a two-actor snowball fight in which grandpa's and grandma's think steps take turns and play
 * paired animations from the current phase's table. A round-0 setup places grandpa, and then each
 * pair is played in order. When phase 0 runs out, the game switches to phase 2 or phase 1
 * depending on `mirrored`; when that phase also runs out, both actors run off and their activities
 * end. `chooseVariant` fixes the direction and level that `nodeFor` and both approach targets
 * read, so it must run before those targets are built.
 */
package app.dog

import app.command.WaitActivity
import app.command.AnimationEvent
import app.command.ClearTracksCommand
import app.command.MoveTask
import app.command.TurnCommand
import app.spine.actor.SpineLandscapeActor
import util.DirectionUtils
import math.Vector2
import level.LevelInfo
import level.LevelInfo.LevelId
import rs.core.task.AsyncTask
import util.WeightedChoice
import app.scene.WalkTarget
import app.scene.ScriptSpineActor
import app.scene.ScriptTargetBase
import grandma.Grandma
import grandma.GrandmaScript
import app.grandpa.Grandpa
import app.grandpa.GrandpaBase
import kotlin.random.Random

class SnowballScript(private val grandpa: Grandpa, val grandma: Grandma) : CatScriptBase(grandpa, grandma) {
    private var lineIndex = 0
    private var phase = 0
    /**
     * Holds a direction value. `nodeFor` reads it for grandpa's node, and grandma uses its
     * opposite; it keeps 2 until `chooseVariant` replaces it.
     */
    var variant = 2
        private set
    private var locationType: LevelId = LevelId.ROAD
    /**
     * Drawn once per instance. It picks which phase follows phase 0 and which actor turns around
     * when both leave.
     */
    private val mirrored: Boolean = Random.nextDouble() < 0.5

    // Per phase: pairs of (grandpa animation, grandma animation), played step by step
    private val sequences = mapOf(
        0 to
            arrayOf(
                "play_snowballs/throw" to "play_snowballs/throw",
                "play_snowballs/defeat" to "play_snowballs/miss",
                "play_snowballs/miss2" to "play_snowballs/throw",
                "play_snowballs/miss" to "play_snowballs/throw",
                "play_snowballs/tease" to "play_snowballs/defeat",
            ),
        2 to
            arrayOf(
                "play_snowballs/throw" to "play_snowballs/throw",
                "play_snowballs/tease" to "play_snowballs/miss_fatality",
                "play_snowballs/throw2" to "play_snowballs/tease2",
                "play_snowballs/final2" to "play_snowballs/final2",
            ),
        1 to
            arrayOf(
                "play_snowballs/tease2" to "play_snowballs/throw",
                "play_snowballs/miss_fatality" to "play_snowballs/sad",
                "play_snowballs/throw" to "play_snowballs/throw",
                "play_snowballs/miss2" to "play_snowballs/throw",
                "play_snowballs/final" to "play_snowballs/final",
            ),
    )

    /**
     * Recomputed on every read, so a later `chooseVariant` call changes which node grandpa walks
     * to.
     */
    private val grandpaNode: Int
        get() {
            return nodeFor(variant)
        }

    /**
     * Looked up afresh on each read from the current `locationType`; both approach targets use its
     * `z` for their Z offset.
     */
    val locationSet: LevelInfo
        get() {
            return village.stageHelper.findLevel(locationType)
        }

    // Null once all phases are played; the actors then leave
    private var currentLines: Array<Pair<String, String>>? = sequences[phase]
    override fun thinkingA(script: ScriptSpineActor) {
        // Throws `IllegalArgumentException` if this is called with any other script type.
        require(script is GrandpaBase)
        // Grandpa acts only on odd steps and grandma only on even ones. Each increments `step`,
        // which hands the turn to the other actor.
        if (step % 2 == 0) {
            return
        }
        step++
        val grandpaActor = script.actor as Grandpa
        // In the first round grandpa is set up: his target X comes from the map node grandpaNode,
        // while his current Z is kept.
        if (round == 0) {
            val mapData = script.landscapeContext.navigation
            val node = mapData.getNode(grandpaNode)
            val nodePosition = node.getPosition()
            val position = Vector2(nodePosition.data[0], grandpaActor.worldZ)
            // With flag 1, grandpa is placed at the target at once; otherwise he walks there.
            if (script.hasFlag(1)) {
                grandpaActor.setWorldPositionXZ(position)
            } else {
                // He turns away, snaps to the target and plays the invite; `turnGrandpa` then
                // flips him back, so he ends up facing his original direction.
                script.enqueueCommand(TurnCommand(DirectionUtils.opposite(grandpaActor.getDirection())))
                script.enqueueCommand(ClearTracksCommand())
                val move = MoveTask(position)
                move.setSnap(true)
                script.enqueueCommand(move)
                script.addPlayAnimation("play_snowballs/invite")
                script.enqueueCallback { turnGrandpa(grandpaActor, it) }
            }
            // Both setup branches end by clearing tracks.
            script.enqueueCommand(ClearTracksCommand())
            return
        }

        // Copied into a local so the null check also covers the index below.
        val lines = currentLines
        if (lines == null) {
            runGrandpaAway()
            return
        }

        script.enqueueCommand(ClearTracksCommand())
        // lineIndex indexes the current phase; onEvenStep keeps it below the array size by
        // switching phase or nulling the lines once it reaches the end.
        script.addPlayAnimation(lines[lineIndex].first)
    }

    override fun thinkingB(script: ScriptSpineActor) {
        require(script is GrandmaScript)
        if (step % 2 != 0) {
            return
        }
        step++
        if (round == 0) {
            // Without flag 1, grandma opens with a throw and a tease; with it, she only waits 100.
            if (!script.hasFlag(1)) {
                script.enqueueCommand(ClearTracksCommand())
                script.addPlayAnimation("play_snowballs/throw")
                script.addPlayAnimation("play_snowballs/tease2")
            } else {
                // The delay still uses up her turn because `step` was already incremented.
                script.enqueueDelay(100L)
            }
            return
        }

        val lines = currentLines
        if (lines == null) {
            runGrandmaAway()
            return
        }

        script.enqueueCommand(ClearTracksCommand())
        script.addPlayAnimation(lines[lineIndex].second)
    }

    /**
     * lineIndex advances only after round passes 1, so the setup round never consumes a line.
     */
    override fun onEvenStep() {
        // Worked example: phase 0 has 5 pairs, so once `lineIndex` reaches 5 the phase switches
        // and the index restarts at 0. Phase 2 has 4 pairs and phase 1 has 5; reaching either size
        // nulls the lines. `checkNotNull` throws `IllegalStateException` if this runs again after
        // that.
        if (round > 1) {
            lineIndex++
            if (lineIndex == checkNotNull(currentLines).size) {
                if (phase == 0) {
                    // Not mirrored leads to phase 2, which ends on "final2"; mirrored leads to
                    // phase 1, which ends on "final".
                    setPhase(if (!mirrored) 2 else 1)
                    lineIndex = 0
                } else {
                    // With no lines left, the next think step of each actor sends it off instead
                    // of playing an animation.
                    currentLines = null
                }
            }
        }
    }

    private fun runGrandmaAway() {
        val script = b
        val grandmaActor = script.actor as Grandma
        // Mirrored: grandma turns round, runs off screen that way, finishes her activity in the
        // callback, then waits without blocking.
        if (mirrored) {
            grandmaActor.setDirection(DirectionUtils.opposite(grandmaActor.getDirection()))
            script.enqueueCommand(AnimationEvent("run"))
            script.enqueueCommand(
                MoveTask(
                    Vector2(
                        grandmaActor.getOffViewportWorldX(
                            grandmaActor.getDirection()
                        ), script.actor.getWorldZ()
                    )
                )
            )
            script.enqueueCallback { onGrandmaRunDone(script, it) }
            val wait = WaitActivity()
            wait.setBlocking(false)
            script.enqueueCommand(wait)
        } else {
            // Not mirrored: she runs off screen in the direction she already faces, switches to
            // walk, finishes her activity, then waits with the wait's blocking flag left
            // unchanged.
            script.enqueueCommand(AnimationEvent("run"))
            script.enqueueCommand(MoveTask(Vector2(grandmaActor.getOffViewportWorldX(grandmaActor.getDirection()), grandmaActor.getWorldZ())))
            script.enqueueCommand(AnimationEvent("walk"))
            script.enqueueCallback { onGrandmaWalkDone(script, it) }
            script.enqueueCommand(WaitActivity())
        }
    }

    private fun runGrandpaAway() {
        val script = a
        val grandpaActor = script.actor as Grandpa
        // Mirrored: grandpa keeps his facing, runs 200 units ahead, walks and shrugs, so only
        // grandma leaves the screen.
        if (mirrored) {
            script.enqueueCommand(AnimationEvent("run"))
            script.enqueueCommand(MoveTask(Vector2(grandpaActor.getWorldX() + DirectionUtils.sign(grandpaActor.getDirection()) * 200f, grandpaActor.getWorldZ())))
            script.enqueueCommand(AnimationEvent("walk"))
            script.addPlayAnimation("reaction/nevermind")
        } else {
            // Not mirrored: he turns, `advanceGrandpa` nudges him 55 units forward, and he then
            // runs off screen.
            grandpaActor.setDirection(DirectionUtils.opposite(grandpaActor.getDirection()))
            script.enqueueCallback { advanceGrandpa(grandpaActor, it) }
            script.enqueueCommand(AnimationEvent("run"))
            script.enqueueCommand(MoveTask(Vector2(grandpaActor.getOffViewportWorldX(grandpaActor.getDirection()), script.actor.getWorldZ())))
            val wait = WaitActivity()
            wait.setBlocking(false)
            script.enqueueCommand(wait)
        }
        // Enqueued in both branches, so grandpa always ends by finishing his activity and dropping
        // the injected AI.
        script.enqueueCallback { finishGrandpaGo(this, script, it) }
    }

    inner class GrandmaApproach : ScriptTargetBase() {
        init {
            // Grandma stands facing the opposite way to grandpa, on the node that nodeFor picks for
            // her direction.
            direction = DirectionUtils.opposite(variant)
            nodeId = nodeFor(direction)
            offsetX = 0f
            // The node's Z is cancelled out, placing her one unit past `locationSet.z`; for
            // example, `z` 100 with node Z 80 gives an offset of 21.
            offsetZ = locationSet.z - village.navigation.getNode(nodeId).getPosition().data[1] + 1
            pinned = true
        }

        override fun createTask(spineActor: SpineLandscapeActor): GrandmaGoScript {
            return GrandmaGoScript()
        }

        inner class GrandmaGoScript : GrandmaScript("go") {
            override fun onResetHook() {
                // Once the game has begun and she has left it (or it has ended), her part is over.
                if (step >= 0 && (this@SnowballScript.isFinished() || !grandma.isInActivity("snowball"))) return grandma.finishActivity().let { onFinish() }
                // Until both actors have the snowball activity active, she walks to a pinned
                // target and waits.
                if (!grandma.isActivityActive("snowball") || !getGrandpa().isActivityActive("snowball")) {
                    val target = WalkTarget()
                    target.pinned = true
                    add(WalkToTargetScript(target))
                    enqueueCommand(WaitActivity())
                    return
                }
                // While grandpa is still pending, she idles instead of starting.
                if (getGrandpa().pendingActivity == "snowball") {
                    addPlayAnimation("idle/0")
                    return
                }
            }

            override fun canPlayHeadAnimation(baseAnim: String): Boolean {
                // Unlike grandpa's version, this one also blocks idle head animations.
                if (baseAnim.startsWith("play_snowballs") || baseAnim.startsWith("idle")) {
                    return false
                }
                return super.canPlayHeadAnimation(baseAnim)
            }

            fun getGrandpa(): Grandpa {
                return landscapeContext.grandpa
            }

            override fun onStart() {
                // Marks her as pending; grandpa's `onResetHook` checks that state before taking
                // the action.
                grandma.enterPendingActivity()
            }
        }
    }

    inner class GrandpaApproach : ScriptTargetBase() {
        init {
            direction = variant
            nodeId = nodeFor(direction)
            // He stands 350 units from his node, on the side given by the sign of his direction.
            offsetX = DirectionUtils.sign(variant) * 350f
            offsetZ = locationSet.z - village.navigation.getNode(nodeId).getPosition().data[1] + 1
            pinned = true
        }

        override fun createTask(spineActor: SpineLandscapeActor): GrandpaGoScript {
            return GrandpaGoScript()
        }

        inner class GrandpaGoScript : GrandpaBase("go") {
            override fun onResetHook() {
                // Once the game has begun and he has left it (or it has ended), his part is over.
                if (step >= 0 && (this@SnowballScript.isFinished() || !grandpa.isInActivity("snowball"))) return grandpa.finishActivity().let { onFinish() }
                if (!grandpa.isActivityActive("snowball") || !grandma.isActivityActive("snowball")) {
                    val target = WalkTarget()
                    target.pinned = true
                    add(WalkToTargetScript(target))
                    enqueueCommand(WaitActivity())
                    return
                }

                // While grandma is still pending, he scratches his head and checks again on the
                // next reset.
                if (grandma.pendingActivity == "snowball") {
                    addPlayAnimation("mini_scene/scratch_head")
                    return
                }
                // Only grandpa's script installs the game as its current action, and it does so
                // once both actors are active and grandma is no longer pending.
                enqueueCallback { currentAction = this@SnowballScript }
            }

            override fun canPlayHeadAnimation(baseAnim: String): Boolean {
                if (baseAnim.startsWith("play_snowballs")) {
                    return false
                }
                return super.canPlayHeadAnimation(baseAnim)
            }

            override fun onStart() {
                grandpa.enterPendingActivity()
            }
        }
    }

    /**
     * variant is left or right with equal odds. ROAD and TREE are weighted 0.5 to 0.4, so TREE comes
     * up about 44% of the time.
     */
    fun chooseVariant() {
        // Must run before either approach target is built, because their `init` blocks read
        // `variant` and `locationSet`.
        variant = if (Random.nextBoolean()) DirectionUtils.LEFT else DirectionUtils.RIGHT
        locationType = WeightedChoice(Pair(0.5f, LevelId.ROAD), Pair(0.4f, LevelId.TREE)).pick()
    }

    private fun setPhase(p: Int) {
        // Calling with the current phase returns early, so `currentLines` is not reloaded.
        if (phase == p) {
            return
        }

        phase = p
        currentLines = sequences[p]
    }

    /**
     * Map node for a direction: right gives 23 on ROAD and 8 on TREE, anything else 1 or 49;
     * other levels give 0.
     */
    private fun nodeFor(direction: Int): Int {
        when (locationType) {
            LevelId.ROAD -> {
                return if (direction == DirectionUtils.RIGHT) 23 else 1
            }
            LevelId.TREE -> {
                return if (direction == DirectionUtils.RIGHT) 8 else 49
            }
            else -> {
                return 0
            }
        }
    }

    companion object {
        private fun finishGrandpaGo(snowballScript: SnowballScript, script: ScriptSpineActor, it: AsyncTask) {
            // Grandma's side is finished here only if her skeleton has already stopped; otherwise
            // her own leave path ends it.
            if (snowballScript.b.skeletonActor.isStopped()) {
                snowballScript.b.finish()
            }
            script.skeletonActor.finishActivity()
            script.extractAi()
        }

        private fun advanceGrandpa(grandpaActor: Grandpa, it: AsyncTask) {
            // Worked example: facing sign -1 at X 300 moves him to 245.
            grandpaActor.setWorldX(grandpaActor.getWorldX() + DirectionUtils.sign(grandpaActor.getDirection()) * 55f)
        }

        private fun turnGrandpa(grandpaActor: Grandpa, it: AsyncTask) {
            grandpaActor.setDirection(DirectionUtils.opposite(grandpaActor.getDirection()))
        }

        private fun onGrandmaWalkDone(script: ScriptSpineActor, it: AsyncTask) {
            script.skeletonActor.finishActivity()
        }

        /**
         * Does the same as `onGrandmaWalkDone`; the mirrored leave path uses this one.
         */
        private fun onGrandmaRunDone(script: ScriptSpineActor, it: AsyncTask) {
            script.skeletonActor.finishActivity()
        }
    }
}
