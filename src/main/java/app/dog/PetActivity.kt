package app.dog

import app.command.ActionTask
import app.command.AnimationEvent
import app.command.MoveTask
import app.grandpa.Grandpa
import app.grandpa.GrandpaBase
import app.scene.ScriptSpineActor
import app.scene.ScriptTargetBase
import app.spine.actor.SpineLandscapeActor
import dog.AbstractDog
import dog.DogActor
import level.LevelInfo.LevelId
import math.Vector2
import rs.core.p
import rs.core.task.AsyncTask
import util.DirectionUtils
import app.actor.VillageActor
import kotlin.random.Random

/**
 * Grandpa-and-dog scene on a spot: grandpa stands at spotX facing `variant`, the dog `dogDistance`
 * units in front of him facing back. Each part script walks in; grandpa's part attaches the scene,
 * and waitForGrandpa ends it: grandpa drops the activity, the dog waits for that and then leaves
 * its part.
 */
abstract class PetActivity(override val activityId: String, val grandpa: Grandpa, val dog: DogActor) : CatScriptBase(grandpa, dog), VillageActor.Named {
    /**
     * Read by prepare for the margin, so a subclass sets it before prepare runs.
     */
    var dogDistance = 100f
    var spotX = 0f
        protected set
    var spotZ = 0f
        private set
    var variant = 1
        private set
    var isWaiting = false
    private var started = false
    private var dogJoined = false
    private var debugLevel = 0

    /** The level the scene plays on. */
    protected open val place: LevelId
        get() = LevelId.ROAD

    /**
     * The sign of variant picks the side: with spotX 300, dogDistance 100 and a sign of -1, the
     * dog stands at 200.
     */
    val dogX: Float
        get() = spotX + DirectionUtils.sign(variant) * dogDistance

    /**
     * Picks the side grandpa faces and a spot inside the viewport at the scene's depth, far enough
     * from its edges for both actors.
     */
    open fun prepare() {
        variant = if (Random.nextBoolean()) DirectionUtils.LEFT else DirectionUtils.RIGHT
        spotZ = village.stageHelper.findLevel(place).z
        val range = grandpa.getViewportWorldXRange(spotZ)
        // 150 units beyond the dog's distance on each side keep both actors in view.
        val margin = dogDistance + 150f
        // A range of 0..1000 with margin 250 puts spotX in 250..750. A view narrower than 2 *
        // margin takes its middle.
        spotX = if (range.max - range.min > 2 * margin) Random.nextFloat() * (range.max - range.min - 2 * margin) + range.min + margin
            else (range.min + range.max) / 2f
    }

    fun getLocation(): LevelId = place

    fun setDebugLevel(level: Int) {
        debugLevel = level
    }

    private fun log(s: ScriptSpineActor, what: String) {
        if (debugLevel > 0) p("[$activityId] ${s.skeletonActor.name}: $what, step=$step")
    }

    fun whistle(s: ScriptSpineActor) {
        log(s, "whistle")
        s.actorDirection = variant
        s.addPlayAnimation("dog/whistle")
    }

    /**
     * The dog joins the activity if it has not yet, walks to its place in front of grandpa and
     * turns to him.
     */
    fun startWalk(s: ScriptSpineActor) {
        log(s, "startWalk")
        // The dog joins only once; a dog already in the activity is not set again.
        if (!dog.hasActivity(activityId)) dog.setActivity(activityId)
        s.enqueueCommand(AnimationEvent("walk"))
        s.enqueueCommand(MoveTask(Vector2(dogX, spotZ)))
        // A callback, so the dog turns to grandpa only after the move ends.
        s.enqueueCallback { s.actorDirection = DirectionUtils.opposite(variant) }
    }

    /**
     * Ends the scene for one actor after its queued clips: grandpa drops the activity, and his part
     * finishes once the dog's has; the dog waits until he has dropped it, then its part script (its
     * DogSide, or the script it ran when grandpa pulled it in) finishes while the dog is still in
     * the activity, and the dog drops it.
     */
    fun waitForGrandpa(s: ScriptSpineActor) {
        log(s, "waitForGrandpa")
        if (s is GrandpaBase) {
            // Grandpa drops the activity first; that is what the dog's WaitGrandpa waits for.
            s.enqueueCallback { grandpa.finishActivity(); s.extractAi() }
        } else {
            s.enqueueCommand(WaitGrandpa())
            s.enqueueCallback { s.finish(); dog.finishActivity() }
        }
    }

    /**
     * The life part calls this once both actors are placed, before grandpa's part runs: the stick
     * play lays its stick at the spot. The pair itself starts when grandpa's part has arrived and
     * attaches the scene.
     */
    override fun start() {
        // Once started is set, start runs the pair. Before that it only lays the stick, and only
        // for a stick play.
        if (started) super.start() else (this as? StickPlayScene)?.spawnStick()
    }

    private fun joinScene(): Boolean {
        // Joins at most once: not after the scene has started or finished, nor before grandpa
        // holds the activity.
        if (started || isFinished() || !grandpa.hasActivity(activityId)) return false
        // A dog that has not reached its place plays its part from the script it runs; a dog that
        // runs none cannot join. What that script runs now (a walk of the dog's own life) ends
        // first, so the pair, which takes the actors' innermost running scripts, takes the script.
        if (!dogJoined) b = (dog.currentScript as? ScriptSpineActor ?: return false).also { it.scriptController.cancelCurrent() }
        started = true
        return true
    }

    private inner class WaitGrandpa : ActionTask() {
        override fun getName(): String = "waitGrandpa"

        override fun update(dt: Float) {
            // Finishes on the first update after grandpa no longer holds the activity.
            if (!grandpa.hasActivity(activityId)) finish()
        }
    }

    /** Grandpa's place at the spot, facing the dog's side. */
    inner class GrandpaPart : ScriptTargetBase(spotX, place) {
        init {
            direction = variant
            pinned = true
        }

        /**
         * The created script becomes side a of the pair.
         */
        override fun createTask(spineActor: SpineLandscapeActor): AsyncTask = GrandpaSide().also { a = it }
    }

    // Grandpa's part script has brought him out to the spot, turned to the dog's side. Once the pair
    // has started, his part ends with the pair (when the dog's part has ended), and sets the dog free.
    inner class GrandpaSide : GrandpaBase(activityId) {
        override fun onResetHook() {
            // On each reset he joins and hands control to the pair. While the pair runs he checks
            // again in 200 ms; otherwise his part ends.
            if (joinScene()) currentAction = this@PetActivity else if (started && !this@PetActivity.isFinished()) enqueueDelay(200L) else onFinish()
        }

        override fun onBeforeFinish() {
            // This frees the dog if it still holds the activity, however his part ends.
            if (dog.hasActivity(activityId)) dog.finishActivity()
        }
    }

    /** The dog's place in front of grandpa, facing him. */
    inner class ActivityWalk : ScriptTargetBase(dogX, place) {
        init {
            direction = DirectionUtils.opposite(variant)
            pinned = true
        }

        /**
         * The dog's own part becomes side b only before the pair starts. After that, joinScene has
         * already taken the script the dog ran.
         */
        override fun createTask(spineActor: SpineLandscapeActor): AsyncTask = DogSide().also { if (!started) { b = it; dogJoined = true } }
    }

    inner class DogSide : AbstractDog() {
        override fun onResetHook() {
            // Waits for grandpa's part to start the scene; ends once grandpa has left the activity.
            if (!this@PetActivity.isFinished() && grandpa.hasActivity(activityId)) enqueueDelay(200L) else onFinish()
        }

        override fun onBeforeFinish() {
            if (dog.hasActivity(activityId)) dog.finishActivity()
        }
    }
}
