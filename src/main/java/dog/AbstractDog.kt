/*
 * Base for the dog scripts. It extends the walking-animal script with dog animation names, blend
 * times between pairs of clips, an idle target that exists only at the bench, and small task
 * classes that drive the dog's actor. After the base tick, doTick eases the actor's depth toward
 * baseZ while fadeTimer is positive. createGateTarget asks chooseIdleActivity for a bench
 * activity, based on dispatcher flags and the dog's last idle stamp. The inner ActionTask classes
 * use the enclosing script's actor, motion and task, so each one needs an AbstractDog instance.
 */
package dog

import animal.behavior.AnimalWalkScript
import animal.behavior.TargetScriptAnimal
import app.scene.Human
import app.scene.ScriptTargetBase
import app.event.EventDispatcher
import app.command.PlaySceneCommand
import rs.core.task.AsyncTask
import app.spine.actor.SpineLandscapeActor
import kotlin.random.Random
import level.LevelInfo
import math.Vector2
import app.text.NumberedNames
import app.command.ActionTask
import time.Clock
import util.CollectionsUtil

abstract class AbstractDog constructor(id: String = "dog") : AnimalWalkScript(id) {
    /**
     * Depth that doTick pulls actor.worldZ toward while the fade runs.
     */
    private var baseZ = 0f
    /**
     * Seconds of easing left. doTick subtracts the capped frame time and stops easing once this is
     * no longer positive.
     */
    private var fadeTimer = 0f
    private var blend = Vector2(0f)

    /**
     * Uses a hard cast, so reading this throws ClassCastException if the actor is not a DogActor.
     */
    val dog: DogActor
        get() = actor as DogActor

    /**
     * Only the BENCH zone yields a target, and even there it can be null when chooseIdleActivity
     * finds nothing.
     */
    override fun createGateTarget(): ScriptTargetBase? {
        return when (zone) {
            LevelInfo.LevelId.BENCH -> chooseIdleActivity()
            else -> null
        }
    }

    /**
     * These dog-specific clips are added to the base set, so the base script handles them the same
     * way as its own movement clips.
     */
    override fun getMoveAnimations(): Set<String> {
        return super.getMoveAnimations() + setOf(
            "idle/sniffing", "sit/old/scratching_behind_the_ear", "idle/barks", "idle/shakes_off", "pose_change/stand_to_sit",
            "pose_change/sit_to_lie", "idle/digs_active", "idle/digs", "sit/old/howls", "idle/be_friends", "pose_change/sit_to_stand",
            "grandpa/eat/sausage"
        )
    }

    /**
     * Always refuses a move between any two levels, so this script never crosses levels through
     * this check.
     */
    override fun canMove(from: LevelInfo.LevelId, to: LevelInfo.LevelId): Boolean {
        return false
    }

    /**
     * A "music_play" flag takes priority over any human. Otherwise, each human whose bench flag is
     * set and whose idle gap is long enough becomes a candidate, and one candidate is picked.
     */
    private fun chooseIdleActivity(): TargetScriptAnimal? {
        if (eventDispatcher.contains("music_play")) {
            return DogBenchActivity(this)
        }

        val candidates = java.util.ArrayList<HumanBenchActivity>()
        for (h in Human.entries) {
            // A fresh threshold of 10 to 99 seconds is drawn for each human on each call. For
            // example, if the dog was stamped idle 45 s ago, only draws of 10 to 44 pass, which is
            // 35 of the 90 values.
            if (eventDispatcher.contains(h.benchFlag) && Clock.now() - dog.getIdleTime() > Random.nextInt(10, 100) * 1000L) {
                candidates.add(HumanBenchActivity(h, this))
            }
        }
        if (!candidates.isEmpty()) {
            return CollectionsUtil.pick(candidates.toTypedArray())
        }

        return null
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)

        // dt is in milliseconds, converted to seconds and capped at 0.1 so a long frame cannot
        // overshoot. For example, dt = 250 gives seconds = 0.1, and each step keeps exp(-0.3), about
        // 74%, of the offset from baseZ.
        val seconds = Math.min(dt * 0.001f, 0.1f)
        if (fadeTimer > 0) {
            fadeTimer -= seconds
            // Eases the actor's depth toward baseZ while the timer runs
            actor.worldZ = baseZ + (actor.worldZ - baseZ) * Math.exp((-seconds * 3.0f).toDouble()).toFloat()
        }
    }

    /**
     * The first matching rule wins, so specific pairs must stay above the broader prefix rules
     * that would also match them. Any pair not matched falls through to the base duration.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur.startsWith("entrance_script/")) {
            return 0f
        }
        if (cur == "walk/stay" && next.startsWith("walk/turn")) {
            return 0.3f
        }
        if (cur == "walk/default" && next.startsWith("walk/turn")) {
            return 0.05f
        }
        if (cur == "run/default" && next == "run/turn") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") {
            return 0f
        }
        if (cur == "run/start" && next == "run/default") {
            return 0.2f
        }
        if (cur == "run/default" && next == "run/end") {
            return 0.25f
        }
        if (cur == "run/end" && next == "walk/stay") {
            return 0.25f
        }
        if (cur == "run/default" && next == "walk/default") {
            return 0.25f
        }
        if (cur == "walk/default" && next.startsWith("walk/stay")) {
            return 0.3f
        }
        if (cur == "walk/stay" && next.startsWith("walk/default")) {
            return 0.6f
        }
        if (cur == "idle/tracks/head_stick_up" && next == "walk/default") {
            return 0.1f
        }
        if (cur == "jump/default_head_stick" && next == "idle/tracks/head_stick") {
            return 0.2f
        }
        if (next == "jump/default_head_stick") {
            return 0.3f
        }
        if (next == "grandpa/eat/sausage") {
            return 0f
        }
        // Must come before the general idle rule. For example, "idle/seat" to "jump/default"
        // returns 0.5 here instead of 0.3.
        if (cur == "idle/seat" && next == "jump/default") {
            return 0.5f
        }
        if (cur.startsWith("idle/") && next == "jump/default") {
            return 0.3f
        }
        if (cur.startsWith("idle/") && next == "run/start") {
            return 0.3f
        }
        if (cur.startsWith("idle/") && next == "walk/default") {
            return 0.7f
        }
        if (cur == "jump/default" && next == "run/end") {
            return 0.2f
        }
        if (next.startsWith("walk/tracks/")) {
            return 0.35f
        }
        // Catches every "idle/tracks/head_stick..." target with 0, so the last line's 0.5 only
        // applies to other "idle/tracks/head_" names.
        if (next.startsWith("idle/tracks/head_stick")) {
            return 0f
        }
        return if (next.startsWith("idle/tail_") || next.startsWith("idle/tracks/head_")) 0.5f else super.getTransitionDuration(cur, next)
    }

    init {
        // Runs after the base constructor, so the base script's motion object already exists here.
        motion.setMass(2.0f)
    }

    /**
     * Stops the dog dead and plays the howl clip, playing the sound and dispatching a "dog_bark"
     * event once per howl.
     */
    inner class HowlActivity(private val howlCount: Int) : ActionTask() {
        private val activityName = "howl"

        override fun getName(): String {
            return activityName
        }

        override fun update(dt: Float) {
            updateAnimation(0, dt)
        }

        override fun start() {
            actor.isVisible = true
            val velocity = motion.velocity
            velocity.data[0] = 0f
            velocity.data[1] = 0f
            velocity.data[2] = 0f

            // A count of 0 is bumped to 1, so at least one howl happens. A negative count skips
            // the loop entirely.
            var howlCount = howlCount
            if (howlCount == 0) {
                howlCount = 1
            }

            for (j in 0 until howlCount) {
                soundPlayer.loadVillageSound("village_dog_howl")
                task.setAnimation(0, "sit/old/howls", false, true)
                eventDispatcher.dispatch(EventDispatcher.Event("dog_bark", this@AbstractDog))
            }
        }
    }

    /**
     * Applies the flag and finishes inside start, so it takes no update time.
     */
    inner class AllowHeadActivity(private val allowHead: Boolean) : ActionTask() {
        private val activityName = "allowHead($allowHead)"

        override fun getName(): String {
            return activityName
        }

        override fun start() {
            dog.setTransitionEnabled(allowHead)
            finish()
        }
    }

    inner class AnimationActivity(override val animationName: String) : ActionTask() {
        private val activityName = "action"

        override fun getName(): String {
            return activityName
        }

        override fun update(dt: Float) {
            updateAnimation(0, dt)
        }

        override fun start() {
            // Only the two petting clips stop the running task before the new clip is set on track
            // 0.
            if (animationName == "lie/petting_grandpa" || animationName == "lie/petting_grandma") {
                task.stop()
            }

            actor.isVisible = true
            task.setAnimation(0, animationName, false)
        }
    }

    fun playScene(name: String) = enqueueCommand(PlaySceneCommand(name))
    fun enqueueThen(script: AsyncTask, then: (AsyncTask) -> Unit) = add(script, then)

    companion object {
        // Both getters return these same array instances, so a change made through one caller is
        // seen by every other caller.
        private val sitIdlePaths = NumberedNames.create("sit/idle_", 5, 1)
        private val liePawsIdlePaths = NumberedNames.create("lie/on_paws/idle_", 4, 1)

        val liePawsIdleAnimations: Array<String>
            get() = liePawsIdlePaths

        val sitIdleAnimations: Array<String>
            get() = sitIdlePaths
    }
}
