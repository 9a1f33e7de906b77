/*
 * Runs a two-actor patty-cake routine in which grandpa and grandma each build their animation
 * queue one step at a time through thinkingA and thinkingB. Each step queues a ClapTrack until the
 * shared round counter reaches a per-scene threshold, then both play a confused clap, a
 * winner-dependent ending, and leave their activity. chooseSurface must run before the two
 * ScriptTargetBase actions are constructed, because their init blocks read variant and the chosen
 * surface to place the pair on a navigation node. The go scripts inside those actions hold the
 * actors in the scene while both still carry the patty_cake activity. Otherwise they send the
 * actors walking away, with the winner playing an extra animation first.
 */
package app.dog

import rs.core.task.AsyncTask
import util.DirectionUtils
import app.display.Display
import grandma.Grandma
import grandma.GrandmaScript
import app.grandpa.Grandpa
import app.grandpa.GrandpaBase
import level.LevelInfo
import level.LevelInfo.LevelId
import app.scene.WalkTarget
import app.scene.ScriptSpineActor
import app.scene.ScriptTargetBase
import app.command.ActionTask
import app.command.ClearTracksCommand
import app.command.EndEvent
import app.spine.actor.SpineLandscapeActor
import app.spine.actor.TrackOptions
import util.CollectionsUtil
import util.WeightedChoice
import kotlin.math.floor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Shares step, round and b with CatScriptBase; threshold and grandmaWins are fixed at construction
 * so both actors' scripts read the same outcome.
 */
class PattyCakeScene(private val grandpa: Grandpa, private val grandma: Grandma) : CatScriptBase(grandpa, grandma) {

    companion object

    /**
     * Holds a DirectionUtils direction once chooseSurface has run; the action classes read it for
     * facing and for the sign of grandma's X offset.
     */
    var variant = 2
        private set
    private var surface = LevelId.ROAD

    /**
     * Number of rounds before the ending plays, drawn once by Display.randomInt(5, 20); it also
     * divides the step count in computeScale.
     */
    private val threshold = Display.randomInt(5, 20)
    /**
     * True when Display.randomFloat() falls below 0.7; it picks the confused and consolation
     * animations, grandma's laughter and dance, grandpa's idle, and whether CandyWinTrack is used.
     */
    val grandmaWins = Display.randomFloat() < 0.7

    fun getSurfaceInfo(): LevelInfo {
        return village.stageHelper.findLevel(this.surface)
    }

    fun chooseSurface() {
        variant = if (Display.randomBoolean()) DirectionUtils.LEFT else DirectionUtils.RIGHT
        // ROAD is given weight 0.5 and TREE 0.4 in the WeightedChoice.
        this.surface = WeightedChoice(Pair(0.5f, LevelId.ROAD), Pair(0.4f, LevelId.TREE)).pick()
    }

    override fun onFinished() {
        // do nothing
    }

    /**
     * Builds grandpa's queue for one step: the first step attaches grandma as a partner and sets
     * grandpa's depth just below b's worldZ, and later steps queue either another clap or the full
     * ending.
     */
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBase)
        step++
        if (step == 0) {
            // Drawn at b's worldZ minus one while partnered; the ending lifts this to plus one,
            // and CandyWinTrack can drop it back.
            s.skeletonActor.setPseudoZ(b.skeletonActor.worldZ - 1f)
            s.addPlayAnimation("patty_cake/start")
            // Partner offset is -75 in X and 0 in Z; grandma stays attached until raiseAndPlace
            // runs in the ending.
            grandpa.attachPartner(grandma, -75f, 0f)
            return
        }
        // Once round reaches threshold the clapping stops and the ending plays. The threshold
        // is drawn once per scene, so both actors stop on the same round.
        if (round >= threshold) {
            // Clearing first stops the current clap on track 0, so the confused clap starts from
            // the beginning.
            s.enqueueCommand(ClearTracksCommand())
            addClapAnim(s, getConfusedAnim())

            // Queued behind the confused clap rather than run here, so grandpa is detached and
            // brought in front of b at that point in the queue.
            fun raiseAndPlace(s: ScriptSpineActor, it: AsyncTask) {
                grandpa.detachPartner()
                s.skeletonActor.setPseudoZ(b.skeletonActor.worldZ + 1f)
            }

            s.enqueueCallback { raiseAndPlace(s, it) }
            s.enqueueCommand(ClearTracksCommand())
            // CandyWinTrack is used only when grandpa wins, because it listens for the event that
            // moves Grandpa back behind the skeleton mid-animation.
            if (!grandmaWins) {
                s.enqueueCommand(CandyWinTrack(getConsolationAnim()))
            } else {
                s.addPlayAnimation(getConsolationAnim())
            }
            // resetDepth passes Float.NaN to setPseudoZ after the consolation animation, and then
            // finishGo ends the activity and extracts the AI, in that queued order.
            s.enqueueCallback { resetDepth(s, it) }
            s.enqueueCallback { finishGo(s, it) }
            return
        }
        s.enqueueCommand(ClearTracksCommand())
        addClapAnim(s, "patty_cake/default")
    }

    /**
     * Queues a ClapTrack rather than a plain animation, so clap events produce sounds and the
     * speed comes from computeScale.
     */
    private fun addClapAnim(script: ScriptSpineActor, animName: String) {
        script.enqueueCommand(ClapTrack(animName))
    }

    private fun resetDepth(s: ScriptSpineActor, it: AsyncTask) {
        s.skeletonActor.setPseudoZ(Float.NaN)
    }

    private fun finishGo(s: ScriptSpineActor, it: AsyncTask) {
        s.skeletonActor.finishActivity()
        s.extractAi()
    }

    /**
     * Counterpart of thinkingA for grandma: she plays the start animation on step 1 and otherwise
     * mirrors the clap or ending branch, adding laughter when she wins; she is never attached or
     * moved in depth here.
     */
    override fun thinkingB(s: ScriptSpineActor) {
        require(s is GrandmaScript)
        step++
        // Grandpa's turn has already taken step 0, so grandma's first step is 1.
        if (step == 1) {
            s.addPlayAnimation("patty_cake/start")
            return
        }
        if (round >= threshold) {
            s.enqueueCommand(ClearTracksCommand())
            addClapAnim(s, getConfusedAnim())
            if (grandmaWins) {
                s.addPlayAnimation("patty_cake/laughter")
            }
            s.enqueueCommand(ClearTracksCommand())
            // Both outcomes play getConsolationAnim directly on grandma's side; only grandpa's
            // side switches to CandyWinTrack.
            s.addPlayAnimation(getConsolationAnim())
            // finishGoAlt does the same finishActivity and extractAi as finishGo, without the NaN
            // depth reset grandpa gets.
            s.enqueueCallback { finishGoAlt(s, it) }
            return
        }
        s.enqueueCommand(ClearTracksCommand())
        addClapAnim(s, "patty_cake/default")
    }

    private fun finishGoAlt(s: ScriptSpineActor, it: AsyncTask) {
        s.skeletonActor.finishActivity()
        s.extractAi()
    }

    // Clapping gets faster as more rounds are played.
    private fun computeScale(): Float {
        // Example: step 10 with threshold 10 gives count 5 and a scale of 1.5 * (1 + 5 / 10) =
        // 2.25, while step 0 gives 1.5. count is a Float, so dividing it by the Int threshold is
        // not truncated.
        val count = floor(step / 2f)
        return 1.5f * (1 + count / threshold)
    }

    private fun getConfusedAnim(): String {
        return if (grandmaWins) "patty_cake/confused" else "patty_cake/confused2"
    }

    private fun getConsolationAnim(): String {
        return if (grandmaWins) "patty_cake/consolation" else "patty_cake/consolation2"
    }

    /**
     * Navigation node used by both go actions: TREE maps to node 51 and every other surface to
     * node 0.
     */
    private fun getSurfaceNode(): Int {
        return when (surface) {
            LevelId.TREE -> 51
            else -> 0
        }
    }

    /**
     * Plays one clap on track 0 and turns its animation events into sounds; the time scale is read
     * once in start, so a clap keeps its speed even if step changes while it plays.
     */
    private inner class ClapTrack(private val animName: String) : ActionTask() {
        override fun getName(): String {
            return "clap"
        }

        override fun update(f: Float) {
            updateAnimation(0, f)
        }

        override fun start() {
            val track0 = getScript().task.setAnimation(
                0,
                TrackOptions(
                    animName,
                    false,
                    timeScale = computeScale()
                )
            )
            track0?.setListener { state, type, trackEntry, eventName ->
                handleEvent(state, type, trackEntry, eventName)
            }
        }

        private fun handleEvent(
            state: SpineAnimationState,
            type: Int,
            trackEntry: SpineTrackEntry,
            eventName: String,
        ) {
            // Only event reports count here (not start/end/complete).
            if (type == SpineTrackEntry.EVENT) {
                var clapSound: String? = null
                // Drawn for every event, matching or not, with Display.randomInt(1, 10), then
                // appended to the sound prefix; for example, 7 gives clap7 or clapd7.
                val soundNumber = Display.randomInt(1, 10).toString()
                if (eventName == "clap") {
                    clapSound = "clap$soundNumber"
                } else if (eventName == "clap_double") {
                    clapSound = "clapd$soundNumber"
                }
                // Events other than clap and clap_double leave clapSound null and load nothing.
                if (clapSound != null) {
                    getScript().soundPlayer.loadSound(clapSound)
                }
            }
        }
    }

    /**
     * Plays grandpa's consolation on track 0 when grandpa wins and reacts to one named event
     * during it.
     */
    private inner class CandyWinTrack(private val animName: String) : ActionTask() {
        override fun getName(): String {
            return "grandpaWin"
        }

        override fun update(f: Float) {
            updateAnimation(0, f)
        }

        override fun start() {
            val track0 = getScript().task.setAnimation(
                0,
                TrackOptions(animName, false)
            )
            track0?.setListener { state, type, trackEntry, eventName ->
                handleEvent(state, type, trackEntry, eventName)
            }
        }

        private fun handleEvent(
            state: SpineAnimationState,
            type: Int,
            trackEntry: SpineTrackEntry,
            eventName: String,
        ) {
            if (type == SpineTrackEntry.EVENT) {
                if (eventName == "after_candy_pass") {
                    // Restores the step-0 depth, b's worldZ minus one, undoing the plus one that
                    // raiseAndPlace applied earlier in the ending.
                    getScript().skeletonActor.setPseudoZ(b.skeletonActor.worldZ - 1f)
                }
            }
        }
    }

    /**
     * Target for grandma: its init reads variant and surface, so if it is built before
     * chooseSurface it places her from the defaults, variant 2 and ROAD.
     */
    inner class GoSceneAction : ScriptTargetBase() {

        init {
            // Grandma faces away from the variant direction and is offset 83 units along it.
            // Grandpa faces the variant with no X shift.
            direction = DirectionUtils.opposite(variant)
            nodeId = getSurfaceNode()
            offsetX = 83f * DirectionUtils.sign(variant)
            // Example: a surface z of 400 and a node whose position data[1] is 390 give offsetZ
            // 11, the difference plus one.
            offsetZ = getSurfaceInfo().z - village.navigation.getNode(nodeId).getPosition().data[1] + 1
            pinned = true
        }

        override fun createTask(spineActor: SpineLandscapeActor) = GoScript()

        /**
         * Grandma's go script, which walks her off only once patty_cake is gone from her or from
         * grandpa.
         */
        inner class GoScript : GrandmaScript("go") {
            fun getGrandpa() = landscapeContext.grandpa

            override fun onStart() {
                // When both actors still hold the patty_cake activity, nothing walks away.
                // Grandpa's live activity decides whether grandma only idles.
                if (grandma.hasActivity("patty_cake") && getGrandpa().hasActivity("patty_cake")) {
                    if (getGrandpa().currentActivity == "patty_cake") {
                        addPlayAnimation("idle/0")
                    }
                    return
                }
                if (grandmaWins) {
                    // The dance plays only when grandma won, queued before the walk so she dances
                    // in place first.
                    addPlayAnimation("dance/happy/start")
                    addPlayAnimation("dance/happy/default")
                    addPlayAnimation("dance/happy/end")
                }
                val target = WalkTarget()
                target.pinned = true
                // The walk target is pinned, and EndEvent is queued after the walk.
                add(WalkToTargetScript(target))
                enqueueCommand(EndEvent())
            }

            // Head animations are suppressed for patty_cake, dance and idle base animations, which
            // covers every animation this script and thinkingB queue.
            override fun canPlayHeadAnimation(baseAnim: String): Boolean {
                return if (baseAnim.startsWith("patty_cake")) false
                else if (baseAnim.startsWith("dance")) false
                else if (baseAnim.startsWith("idle")) false
                else super.canPlayHeadAnimation(baseAnim)
            }

            override fun onCleanup() {
                grandma.finishActivity()
            }

            // She waits in the scene until grandpa's part starts the pair and the pair ends.
            override fun onResetHook() {
                // While she still holds patty_cake and the scene is not finished, the reset is
                // replaced by a 200 delay, so she keeps waiting; otherwise the normal reset runs.
                if (grandma.hasActivity("patty_cake") && !this@PattyCakeScene.isFinished()) enqueueDelay(200L) else super.onResetHook()
            }
        }
    }

    /**
     * Grandpa's target faces variant on the same node and offsetZ as grandma, with no X offset, so
     * only grandma's 83-unit shift separates them.
     */
    inner class GoOtherSceneAction : ScriptTargetBase() {

        init {
            nodeId = getSurfaceNode()
            direction = variant
            offsetX = 0f
            offsetZ = getSurfaceInfo().z - village.navigation.getNode(nodeId).getPosition().data[1] + 1
            pinned = true
        }

        override fun createTask(spineActor: SpineLandscapeActor) = GoOtherScript()

        /**
         * Grandpa's go script, which, unlike grandma's, can put grandpa back into this scene
         * through finishAndMove.
         */
        inner class GoOtherScript : GrandpaBase("go") {
            fun getGrandma() = landscapeContext.grandma

            override fun onStart() {
                if (grandpa.hasActivity("patty_cake") && getGrandma().hasActivity("patty_cake")) {
                    if (getGrandma().currentActivity == "patty_cake") {
                        // Grandpa scratches his head while grandma's current activity is still
                        // patty_cake and does not walk off.
                        addPlayAnimation("mini_scene/scratch_head")
                    } else {
                        // If grandma's current activity is something else, Grandpa goes back into
                        // this scene through a queued callback rather than walking off.
                        enqueueCallback(::finishAndMove)
                    }
                    return
                }
                if (!grandmaWins) {
                    // Grandpa plays a random idle only when he won, before walking off.
                    addPlayAnimation(Grandpa.idleAnimations.random())
                }
                val target = WalkTarget()
                target.pinned = true
                add(WalkToTargetScript(target))
                enqueueCommand(EndEvent())
            }

            // Only patty_cake head animations are blocked for grandpa.
            override fun canPlayHeadAnimation(baseAnim: String): Boolean {
                return if (baseAnim.startsWith("patty_cake")) false else super.canPlayHeadAnimation(
                    baseAnim
                )
            }

            override fun onCleanup() {
                grandpa.finishActivity()
            }

            // Polls every 100 until grandma's current script, or that script's current activity,
            // is a GrandmaScript, and then makes this scene grandpa's current action; the polling
            // has no retry limit.
            private fun finishAndMove(it: AsyncTask) {
                // Grandma's go script starts on her own tick; the pair begins once it runs.
                val partner = getGrandma().currentScript as? ScriptSpineActor
                if (partner !is GrandmaScript && partner?.currentActivity !is GrandmaScript) {
                    enqueueDelay(100L)
                    enqueueCallback(::finishAndMove)
                    return
                }
                currentAction = this@PattyCakeScene
            }
        }

    }

}
