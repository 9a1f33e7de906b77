/*
 * Drives a dog actor through a loop of scripted behaviour. On start it either applies a pending
 * walk target and runs its task, or invokes the start action. Each reset then picks the next step:
 * queued steps first, then idling if set idle; otherwise it brings a hidden dog back, sends an
 * idle dog off or digging, or walks it to its spine target. chooseNextAction decides where a
 * hidden dog reappears, from saved return info, a rare chest or bone dig, or a random level. The
 * "beware_road" event or the actor's exit ends the script, and doFinish runs finish callbacks and
 * clears the dog's return info and blocked flag.
 */
package dog

import animal.behavior.Animal
import animal.behavior.AnimalState
import animal.behavior.GoToTargetActivity
import app.dog.PetActivity
import app.scene.ActivityResult
import app.scene.AnimalWalkTarget
import app.scene.ScriptSpineActor
import app.scene.ScriptTargetBase
import app.scene.WalkTarget
import app.command.AddScriptCommand
import app.command.PlayAnimationCommand
import app.event.EventDispatcher
import util.DirectionUtils
import geom.Range
import level.LevelInfo.LevelId
import rs.core.log
import rs.lib.mp.gl.actor.Actor2dEvent
import util.CollectionsUtil
import kotlin.math.abs
import kotlin.math.sign
import kotlin.random.Random

class GrandpaDogScript(
    private var startAction: ((GrandpaDogScript) -> Unit)? = null,
) : AbstractDog(), EventDispatcher.EventListener {
    /**
     * Read only in onStart, where it replaces startAction as the start path; onStart throws if
     * both are set.
     */
    private var pendingWalk: WalkTarget? = null
    /**
     * Filled by addStep; onResetHook removes and runs one per reset, oldest first, before any
     * other choice.
     */
    private val steps = ArrayList<ScriptSpineActor>()
    /**
     * Invoked in insertion order from doFinish.
     */
    private val finishCallbacks = ArrayList<() -> Unit>()
    /**
     * Set by setIdle and never cleared here; once true, every reset with no queued steps idles in
     * place instead of wandering.
     */
    private var idle = false

    /**
     * Adds a walk to the clamped point just ahead of the dog, then the bone dig, in that order.
     */
    private fun buryBoneAhead() {
        val targetX = clampWorldX()
        add(GoToTargetActivity(WalkTarget(targetX, dog.levelId)))
        add(BoneDigDog())
    }

    /**
     * Walks the dog to its own animal target, then saves a return level chosen among the wander
     * spots other than the current one, keeps the current direction and hides the dog. The next
     * reset then sees it hidden and chooseNextAction restores it. For example, from TREE the
     * return level is ROAD or BACKYARD.
     */
    private fun leaveAndRelocate() {
        enqueueThen(
            GoToTargetActivity(AnimalWalkTarget(dog)),
        ) {
            val spots = wanderSpots.toMutableList().apply {
                remove(dog.levelId)
            }
            dog.returnInfo = Animal.ReturnInfo(spots.random(), dog.direction)
            dog.isVisible = false
        }
    }

    /**
     * Records the activity, clears the queued script and walks the dog to the activity's spot,
     * facing opposite the variant. The `as` cast throws ClassCastException if the grandpa's
     * current scene is not a PetActivity.
     */
    private fun startDogPlay(activityId: String) {
        dog.setActivity(activityId)
        scriptController.clear()
        val interaction = landscapeContext.grandpa.currentScene as PetActivity
        val sign = DirectionUtils.sign(interaction.variant).toInt()
        val target = interaction.ActivityWalk()
        target.direction = DirectionUtils.opposite(interaction.variant)
        target.pinned = true
        target.enabled = true
        // Walk to the spot's far side when the dog is not on the expected side of it
        val side = (dog.worldX - (interaction.spotX + sign * 150f)).toInt().sign
        // With sign 1 and spotX 0, a dog at x 100 gives 100 - 150 = -50, so side is -1 and the
        // target moves to x 200 at the dog's depth; a dog at x 300 gives side 1 and keeps the
        // default target.
        if (side != sign) {
            target.x = interaction.spotX + sign * 200f
            target.z = dog.worldZ
        }
        enqueueCommand(AddScriptCommand(GoToTargetActivity(target)))
    }

    /**
     * Places the dog just off screen on a random side of the road level, facing the other way. It
     * stays blocked until doFinish clears the flag.
     */
    fun enterFromRoad() {
        dog.isBlocked = true
        // Direction codes are LEFT or RIGHT, the same values passed to getOffViewportWorldX and
        // getViewportSideWorldX below.
        val direction = if (Random.nextBoolean()) DirectionUtils.LEFT else DirectionUtils.RIGHT
        dog.direction = DirectionUtils.opposite(direction)
        dog.levelId = LevelId.ROAD
        dog.worldZ = dog.levelInfo().z
        dog.worldX = dog.getOffViewportWorldX(direction)
    }

    /**
     * Re-enters the dog from off screen on the stored side, facing the other way, on the stored
     * level at that level's depth, then waits the info's delay.
     */
    private fun restorePlacement(info: Animal.ReturnInfo) {
        dog.direction = DirectionUtils.opposite(info.direction)
        dog.levelId = info.level
        dog.worldZ = dog.levelInfo().z
        dog.worldX = dog.getOffViewportWorldX(info.direction)
        dog.isVisible = true
        enqueueDelay(info.delay())
    }

    /**
     * Returns the viewport's world X span inset by 50 on each side; for sides at 0 and 1000 this
     * gives 50..950.
     */
    private fun walkableRange(): Range {
        val leftX = dog.getViewportSideWorldX(DirectionUtils.LEFT)
        val rightX = dog.getViewportSideWorldX(DirectionUtils.RIGHT)
        return Range(leftX + 50f, rightX - 50f)
    }

    /**
     * Steps 40 ahead of the dog along actorDirection and clamps only on the side behind it. With
     * range 50..950 and the dog at 930 facing right, x is 970, max widens to 970 and 970 is
     * returned; at 0 facing right, x is 40 and 50 is returned.
     */
    private fun clampWorldX(): Float {
        val range = walkableRange()
        val x = dog.worldX + DirectionUtils.sign(actorDirection) * 40f
        // Widen the range so that it includes the point just ahead of the dog
        if (actorDirection == DirectionUtils.RIGHT) {
            if (x - range.max > 0) range.max = x
        } else if (range.min - x > 0) range.min = x
        return x.coerceIn(range.min, range.max)
    }

    override fun checkActivity(activityId: String): ActivityResult {
        // A dog that already has an activity rejects every id; among the rest, only the stick and
        // sausage activities are accepted, and any other id gets PASS.
        if (dog.hasActivity()) return ActivityResult.REJECT

        when (activityId) {
            "play_dog_stick", "dog_eats_sausage" -> {
                startDogPlay(activityId)
                return ActivityResult.ACCEPT
            }
        }

        return ActivityResult.PASS
    }

    override fun onResetHook() {
        if (steps.isNotEmpty()) return add(steps.removeAt(0))
        if (idle) return idleInPlace()
        when {
            !dog.isVisible -> chooseNextAction()
            dog.isIdle() -> {
                val exitX = dog.getViewportWorldXRange().min
                // A dog right of the viewport's left edge and facing right gets a positive product
                // and leaves the scene; facing left, it digs ahead instead.
                if (DirectionUtils.sign(dog.direction) * (dog.worldX - exitX) > 0) {
                    leaveAndRelocate()
                } else {
                    buryBoneAhead()
                }
            }
            else -> {
                val target = spineTarget
                // Walks to the spine target only when one is set and its condition holds right
                // now; otherwise it falls back to engageGate.
                if (target != null && target.isConditionMet()) {
                    add(GoToTargetActivity(target))
                } else {
                    engageGate()
                }
            }
        }
    }

    /**
     * "chest" puts the dog on the tree level, facing left, 40 short of the chest at -470 in its
     * facing direction, and plays the chest scene. Any other name puts it on the road, 40 behind
     * the walkable centre in a random facing, then plays the dino skull, the helmet scene or a
     * plain bone start.
     */
    fun playDemo(demoBone: String) {
        if (demoBone == "chest") {
            val chestX = -470f
            dog.direction = DirectionUtils.LEFT
            dog.levelId = LevelId.TREE
            dog.worldZ = dog.levelInfo().z
            dog.worldX = chestX - DirectionUtils.sign(dog.direction) * 40f
            playScene("scene/digs/chest")
            return
        }
        dog.levelId = LevelId.ROAD
        dog.direction = if (Random.nextBoolean()) DirectionUtils.LEFT else DirectionUtils.RIGHT
        dog.worldX = walkableRange().center() - DirectionUtils.sign(dog.direction) * 40f
        if (demoBone == "dinoSkull") {
            enqueueCommand(DinoSkullAction())
        } else if (demoBone == "helmet") {
            playScene("scene/digs/makedonian_helm")
        } else {
            add(BoneStartDog())
        }
    }

    /**
     * Saved return info wins and is consumed. Otherwise a 1% draw starts the chest dig at the
     * tree, then a fresh 10% draw digs the dog's bone or, without one, enters from the road. All
     * other calls pick the bench while music or either bench flag is active, else a random level,
     * then pick a random facing and approach the target.
     */
    fun chooseNextAction() {
        val returnInfo = dog.returnInfo
        if (returnInfo != null) {
            restorePlacement(returnInfo)
            dog.returnInfo = null
            return
        }

        // Rarely the dog digs up the chest
        if (Random.nextFloat() < 0.01f) {
            val boneLocation = DogActor.BoneData(-470f, LevelId.TREE)
            val script = BoneDigScript(boneLocation)
            script.setChest(true)
            script.setStartDirection(DirectionUtils.LEFT)
            add(script)
            return
        }

        if (Random.nextFloat() < 0.1f) {
            val boneLocation = dog.getBone()
            if (boneLocation != null) {
                add(BoneDigScript(boneLocation))
            } else {
                enterFromRoad()
            }
            return
        }

        dog.levelId = if (eventDispatcher.contains("music_play") || eventDispatcher.contains("grandpa_bench") || eventDispatcher.contains("grandma_bench")) {
            LevelId.BENCH
        } else {
            landscapeContext.stageHelper.levels.random().levelId
        }
        actorDirection = if (random.nextBoolean()) DirectionUtils.LEFT else DirectionUtils.RIGHT

        approachTarget()
    }

    /**
     * Walks the dog in from off screen to 40 short of the bone in its facing direction. It then
     * plays the chest scene if set; otherwise a 10% draw picks a rare find, split evenly between
     * the dino skull and the helmet, and the remaining 90% get a plain bone start.
     */
    private inner class BoneDigScript(private val boneLocation: DogActor.BoneData) : AbstractDog() {
        /**
         * 0 means unset, so onStart picks a random facing.
         */
        private var startDirection = 0

        private var chest = false

        fun setChest(chest: Boolean) {
            this.chest = chest
        }

        fun setStartDirection(direction: Int) {
            this.startDirection = direction
        }

        override fun onStart() {
            dog.levelId = boneLocation.levelId
            dog.direction = if (startDirection == 0) (if (Random.nextBoolean()) DirectionUtils.LEFT else DirectionUtils.RIGHT) else startDirection
            dog.worldZ = dog.levelInfo().z
            // Starts off screen on the side behind its facing, so the walk to the bone heads
            // forward.
            dog.worldX = dog.getOffViewportWorldX(DirectionUtils.opposite(dog.direction))
            val target = WalkTarget(boneLocation.x - DirectionUtils.sign(dog.direction) * 40f, dog.levelId)
            target.pinned = true
            add(GoToTargetActivity(target))
            if (chest) {
                playScene("scene/digs/chest")
            } else {
                if (Random.nextFloat() < 0.1f) {
                    if (Random.nextFloat() < 0.5f) {
                        enqueueCommand(DinoSkullAction())
                    } else {
                        playScene("scene/digs/makedonian_helm")
                    }
                } else {
                    add(BoneStartDog())
                }
            }
            onFinish()
        }
    }

    /**
     * Plays the dino skull animation and loads the dog sound at volume 4 each time its listener
     * receives "snd".
     */
    inner class DinoSkullAction : PlayAnimationCommand("scene/digs/dino_scull") {
        init {
            listener = fun(name: String) {
                if (name == "snd") {
                    soundPlayer.loadSound("core/dog-05", volume = 4f)
                }
            }
        }
    }

    /**
     * Logs each event when verbose or actor logging is on; only "beware_road" has an effect,
     * calling finishIfAligned.
     */
    override fun onEvent(event: EventDispatcher.Event) {
        if (verbose || skeletonActor.isLoggingEnabled()) {
            log("===" + skeletonActor.name + ".onEvent(" + event.type + ")")
        }
        if (event.type == "beware_road") {
            finishIfAligned()
        }
    }

    /**
     * Registered on the actor's exit in onStart, so any exit finishes the script.
     */
    fun onExited(e: Actor2dEvent) {
        finish()
    }

    override fun onStart() {
        // Startup fails unless the dog actor is at this exact scale, because the hard-coded world
        // offsets assume it.
        check(abs(skeletonActor.scale - 0.09374999f) < 1e-6f)
        // The listener and exit handler added here are removed again in doFinish.
        eventDispatcher.addListener("beware_road", this)
        skeletonActor.onExit.add(::onExited)
        stopMovement()
        // Start either from the pending walk target or from the start action
        val startWalk = pendingWalk
        if (startWalk != null) {
            // Having both a pending walk and a start action throws IllegalStateException.
            check(startAction == null)
            startWalk.applyTo(skeletonActor)

            // Only ScriptTargetBase targets create a task. That task must be a ScriptSpineActor
            // and takes this script's flags; any other target is only applied to the actor.
            if (startWalk is ScriptTargetBase) {
                startWalk.createTask(skeletonActor).let { task ->
                    (task as ScriptSpineActor).flags = flags
                    add(task)
                }
            }

            return
        }

        startAction?.invoke(this)
    }

    /**
     * Runs finish callbacks before detaching the listener and exit handler, then clears the return
     * info and the blocked flag set by enterFromRoad.
     */
    override fun doFinish() {
        super.doFinish()
        finishCallbacks.forEach { it() }
        eventDispatcher.removeListener(this)
        skeletonActor.onExit.remove(::onExited)
        dog.returnInfo = null
        dog.isBlocked = false
    }

    /**
     * Has effect only if called before onStart, the one place it is read.
     */
    fun setPendingWalk(walk: WalkTarget?) {
        this.pendingWalk = walk
    }

    /** Queues a script to run after the scene part. */
    fun addStep(script: ScriptSpineActor) {
        steps.add(script)
    }

    fun onFinish(callback: () -> Unit) {
        finishCallbacks.add(callback)
    }

    /** The dog stays where it is and idles instead of wandering. */
    fun setIdle() {
        idle = true
    }

    /** The dog settles into [pose] and stays in it, idling, instead of wandering. */
    fun setFinalState(pose: AnimalState) {
        setPose(pose)
        setIdle()
    }

    /**
     * Plays one idle animation, a random sit idle when the dog sits, then waits 1000 to 2999 ms.
     */
    private fun idleInPlace() {
        addPlayAnimation(if (dog.pose == AnimalState.SIT) sitIdleAnimations.random() else "idle/default")
        enqueueDelay(random.nextLong(1000L, 3000L))
    }

    companion object {
        /**
         * The levels leaveAndRelocate picks from; the dog's current level is removed before
         * picking.
         */
        private val wanderSpots = listOf(LevelId.ROAD, LevelId.TREE, LevelId.BACKYARD)
    }
}
