/*
 * The cat's main wandering loop. Each reset first asks the current level for a special target: the
 * milk bowl or grandma bench, the fishing spot or tree shake, or a backyard node. If that target's
 * condition holds, the cat walks to it. Otherwise the cat reuses or makes a wander point, stops at
 * the next point the TargetFinder finds and then idles, occasionally starting a fight with the
 * second cat. Activation registers the beware_road and exit listeners that deactivation removes,
 * then either applies a pending target or runs the start callback.
 */
package app.village.cat

import app.spine.actor.SpineLandscapeActor
import animal.behavior.AnimalState
import animal.behavior.GoToTargetActivity
import animal.behavior.TargetFinder
import animal.behavior.TargetScriptAnimal
import util.CollectionsUtil
import common.DefaultConfig
import util.DirectionUtils
import app.event.EventDispatcher
import app.dog.CatFightScript
import app.dog.GrandmaCatPlayScript
import kotlin.random.Random
import level.LevelInfo
import rs.core.p
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.core.task.AsyncTask
import time.Clock
import app.scene.ActivityResult
import village.BackyardTarget
import app.scene.ScriptSpineActor
import app.scene.ScriptTargetBase
import app.scene.WalkTarget

class ScriptCatWander(private val startCallback: ((ScriptCatWander) -> Unit)? = null) :
    CatScript(), EventDispatcher.EventListener {
    /**
     * Built in onActivate, so onResetHook must not run before activation.
     */
    private lateinit var stopWalkHelper: TargetFinder
    private var pendingActivity: WalkTarget? = null

    /**
     * Kept across resets so the cat heads for the same wander point until it reaches it or a
     * special target takes over.
     */
    private var cachedActivity: WalkTarget? = null

    private val secondCat: Cat
        get() = landscapeContext.cat2

    override fun checkActivity(activityId: String): ActivityResult {
        // A cat busy with any activity rejects the request. The grandma play request is taken only
        // on the tree level: it cancels a running script step and walks to the grandma's play
        // spot, finishing the activity when the walk ends.
        if (cat.hasActivity()) {
            return ActivityResult.REJECT
        } else if (activityId == "cat_play_grandma" && cat.levelId === LevelInfo.LevelId.TREE) {
            // The cast throws if the grandma's current scene is not a GrandmaCatPlayScript.
            val script = landscapeContext.grandma.currentScene as GrandmaCatPlayScript
            cat.setActivity(activityId)
            val current = currentActivity
            if (current is ScriptSpineActor) {
                current.cancel()
            }
            this.add(GoToTargetActivity(script.CatPlayActor())) {
                cat.finishActivity()
            }
            return ActivityResult.ACCEPT
        }
        return ActivityResult.PASS
    }

    override fun onResetHook() {
        check(skeletonActor.isSpawned)
        val target = createTarget()
        if (target != null && target.isConditionMet()) {
            cachedActivity = null
            add(GoToTargetActivity(target))
        } else {
            // When a stop point is found, the cat walks there and then, on 10% of arrivals,
            // schedules a fight; otherwise it starts an IdleScript. A cancelled walk does nothing
            // more.
            val activity = cachedActivity ?: createWanderActivity().also { cachedActivity = it }
            val route = stopWalkHelper.findTarget(activity)
            if (route != null) {
                add(GoToTargetActivity(route)) { ev ->
                    if (ev.isCancelled) return@add
                    if (Random.nextFloat() < 0.1f) {
                        scheduleCatFight()
                    } else {
                        add(IdleScript())
                    }
                }
            } else {
                // With no stop point, the cache is cleared so the next reset builds a fresh wander
                // target, and the cat walks straight to this one.
                cachedActivity = null
                add(GoToTargetActivity(activity))
            }
        }
    }

    fun scheduleCatFight() {
            // Runs only once the second cat has loaded; whatever that cat is doing is stopped
            // first.
            secondCat.loadThen { ev ->
            if (secondCat.isSpawned) {
                secondCat.stopAll()
            }
            val fightScript = CatFightScript(cat, secondCat)
            // Bit 0 of flags turns on a debug mode: both cats are placed at their targets at once,
            // and this cat starts sitting.
            val fightDebugMode = (flags and 0x1).toUInt() != 0u
            if (fightDebugMode) {
                fightScript.placeCatsRandomly()
                cat.setPoseState(AnimalState.SIT)
            }
            cat.setActivity("cat_fight")
            secondCat.setActivity("cat_fight")

            val activity = GoToTargetActivity(fightScript.CatFightActor())
            activity.placeAtTarget = fightDebugMode
            add(activity)

            // The second cat does not auto-start. It enters from just outside the viewport on the
            // side it faces, wears the black skin and runs its own chase script.
            secondCat.setAutoStart(false)
            secondCat.setLocation(fightScript.cat1Type)
            secondCat.direction = fightScript.direction
            secondCat.worldX = cat.getOffViewportWorldX(secondCat.direction)
            secondCat.spineObject.skeleton.setSkin("black")

            secondCat.startPlayback()
            secondCat.runScript(GoToTargetActivity(fightScript.CatChaseActor()).apply { placeAtTarget = fightDebugMode })
        }
    }

    fun updatePlacement() {
        val milkData = landscapeContext.milkBowlState
        // A filled bowl or the grandma bench flag takes priority over fishing; otherwise a random
        // level is used.
        if (milkData.isPresent && milkData.isFilled || landscapeContext.eventDispatcher.contains("grandma_bench")) {
            cat.setLocation(LevelInfo.LevelId.BENCH)
        } else if (landscapeContext.eventDispatcher.contains("fishing")) {
            cat.setLocation(LevelInfo.LevelId.TREE)
        } else {
            cat.levelId = landscapeContext.stageHelper.levels.random().levelId
        }
        // The facing is chosen at random, independent of the level choice above.
        actorDirection = if (random.nextBoolean()) DirectionUtils.LEFT else DirectionUtils.RIGHT

        // In the backyard, half the time the cat is put at a position found by the stage helper;
        // otherwise it approaches its target.
        if (zone === LevelInfo.LevelId.BACKYARD && Random.nextFloat() < 0.5f) {
            cat.setWorldPositionXZ(landscapeContext.stageHelper.findPosition(zone))
        } else {
            approachTarget()
        }
    }

    fun handleEvent(event: EventDispatcher.Event) {
        if (verbose || skeletonActor.isLoggingEnabled()) {
            p("===${actor.name}.onEvent(${event.type})")
        }
        // beware_road is the only event this script reacts to.
        when (event.type) {
            "beware_road" -> finishIfAligned()
        }
    }

    fun onExited(e: Actor2dEvent) {
        // Walking out of view ends the script.
        finish()
    }

    override fun onEvent(event: EventDispatcher.Event) {
        handleEvent(event)
    }

    override fun onActivate() {
        eventDispatcher.addListener("beware_road", this)
        skeletonActor.onExit.addListener(this::onExited)

        stopWalkHelper = TargetFinder(actor)
        stopMovement()

        val activity: WalkTarget? = pendingActivity
        if (activity != null) {
            // A pending target and a start callback exclude each other; the check throws if both
            // are set.
            check(startCallback == null)
            activity.applyTo(cat)
            if (activity is ScriptTargetBase) {
                // The task created by the target must be a ScriptSpineActor, otherwise the cast
                // throws; copying flags passes the debug bit through.
                val script : ScriptSpineActor = activity.createTask(skeletonActor) as ScriptSpineActor
                script.flags = flags
                add(script)
            }
        } else {
            startCallback?.invoke(this)
        }
    }

    override fun onDeactivate() {
        eventDispatcher.removeListener(this)
        skeletonActor.onExit.removeListener(this::onExited)
    }

    /**
     * The cat rests where it is, in sight on its level (set there from elsewhere, it has not walked
     * out of view): it sits down (a sitting animal is idle) and its wander goes on from there.
     */
    fun setIdle() {
        val range = skeletonActor.getViewportWorldXRange()
        // Keeps the cat at least one width inside each viewport edge; for example, range 0..800
        // with width 50 gives 50..750. A viewport narrower than two widths makes coerceIn throw.
        actor.worldX = actor.worldX.coerceIn(range.min + actor.width, range.max - actor.width)
        setPose(AnimalState.SIT)
    }

    fun setPendingActivity(pendingActivity: WalkTarget?) {
        this.pendingActivity = pendingActivity
    }

    override fun finish() {
        super.finish()
        p("ScriptCatWander.finish(), isSpawned=${skeletonActor.isSpawned}, commandProcessor.isEmpty=${scriptController.isEmpty()}")
    }

    private fun createBackyardTarget(): ScriptTargetBase? {
        val target = BackyardTarget()
        target.level = LevelInfo.LevelId.BACKYARD
        // Node 11 is used facing left and 15 otherwise. The offset is 30 plus the actor width
        // in the walking direction, e.g. width 50 gives ±80.
        target.nodeId = if (actorDirection == DirectionUtils.LEFT) 11 else 15
        target.offsetX = (
            DirectionUtils.sign(actorDirection) * (30 + actor.width)
        )
        // The target is used only when the node lies ahead of the cat, and then on 20% of resets.
        return if (target.isAhead(this) && Random.nextFloat() < 0.2f) {
            target
        } else {
            null
        }
    }

    private fun createBenchTarget(): TargetScriptAnimal? {
        val milkData = landscapeContext.milkBowlState

        // A filled bowl wins if reachable. The grandma bench follows after a random 10–100 s since
        // cat.idleTime, with no wait in debug mode.
        if (eventDispatcher.contains("milk_bowl") && milkData.isFilled) {
            val target = MilkBowlTarget(this)
            // If the bowl is already claimed, the code falls through to the bench check.
            if (target.isConditionMet()) return target
        }
        if (eventDispatcher.contains("grandma_bench") && (Clock.now() - cat.idleTime > Random.nextInt(10, 100) * 1000L || DefaultConfig.debug)) {
            return BenchTarget(this)
        }
        // An unfilled bowl still draws the cat after 30–60 s since cat.idleTime; DrinkMilkScript
        // then plays the start and end clips and a look-around.
        if (eventDispatcher.contains("milk_bowl") && !milkData.isFilled && (Clock.now() - cat.idleTime > Random.nextInt(30, 60) * 1000L)) {
            return MilkBowlTarget(this)
        }
        return null
    }


    private fun createTarget(): ScriptTargetBase? {
        return when {
            zone === LevelInfo.LevelId.BENCH -> createBenchTarget()
            // Fishing wins whenever its event exists. Otherwise the tree shake is offered on half
            // the resets, and only when no tree_shake event is running and the target lies ahead.
            zone === LevelInfo.LevelId.TREE -> {
                val target = TreeFishingTarget(this)
                if (target.isConditionMet()) {
                    target
                } else {
                    val target = TreeShakeTarget(this)
                    if (!eventDispatcher.contains("tree_shake") && Random.nextFloat() < 0.5f && target.isAhead(this)) target else null
                }
            }
            zone === LevelInfo.LevelId.BACKYARD -> createBackyardTarget()
            else -> null
        }
    }

    private fun createWanderActivity(): WalkTarget {
        // Half the time a gate target is tried first; without one, the cat wanders to wanderX on
        // its current route level.
        if (Random.nextFloat() < 0.5f) {
            val target = findTargetGate()
            if (target != null) {
                return target
            }
        }
        return WanderActivity(wanderX(), this, route.levelId)
    }

    /**
     * A point ahead on the level, between the cat and the level's end in its direction; at the end
     * the cat walks on out of view, and once it has left (onExited) its life places it anew.
     */
    private fun wanderX(): Float {
        val end = route.endX(actorDirection)
        // With end 1000 and facing right, x 950 gives 50 < 100, so the cat heads off the viewport;
        // x 400 gives a random point between 400 and 1000.
        if ((end - actor.worldX) * DirectionUtils.sign(actorDirection) < 100f) return skeletonActor.getOffViewportWorldX(actorDirection)
        return actor.worldX + (end - actor.worldX) * Random.nextFloat()
    }

    class WanderActivity(x: Float, private val script: ScriptCatWander, levelId: LevelInfo.LevelId) : ScriptTargetBase(x, levelId) {

        override fun createTask(spineActor: SpineLandscapeActor): AsyncTask {
            return WanderActivityActor(script)
        }

        class WanderActivityActor(private val script: ScriptCatWander) : AsyncTask() {
            override fun onActivate() {
                // 70% of the time the cat pauses for 1–4 s (the upper bound is exclusive);
                // otherwise it turns. The task finishes at once, so the queued command runs after
                // it.
                if (Random.nextFloat() < 0.7f) {
                    script.enqueueDelay(Random.nextLong(1000L, 4000L))
                } else {
                    script.enqueueCommand(script.TurnActivity(script.actorDirection))
                }
                finish()
            }
        }
    }
}
