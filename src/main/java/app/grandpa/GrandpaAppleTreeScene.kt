/*
 * Runs a scripted scene in which the actor kicks, shakes and picks from a tree, while the tree
 * spine and an extra tree skeleton play matched animations. onEnter fills the command queue with
 * TreeActionTask and ShakeMega2Task steps chosen by random rolls and the current seasonId. Each
 * task's start picks its animations through the season mapping helpers. Its update eases the actor
 * into place and waits for both spines to finish. initialize must run before these tasks so
 * extraTreeActor exists; chooseActivity sets started, which lets onUpdate fade the extra tree, and
 * a rain event replaces the queue with an umbrella sequence until onDispose removes the listener.
 */
package app.grandpa

import app.spine.actor.SpineLandscapeActor
import app.command.ActionTask
import app.command.AnimationStart
import app.command.DelayCommand
import app.command.EndEvent
import app.event.EventDispatcher
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import math.Vector3
import color.ColorTransform
import util.DirectionUtils
import kotlin.math.exp

class GrandpaAppleTreeScene(
) : GrandpaBase("grandpa_apple_tree"), EventDispatcher.EventListener {
    /**
     * Actor animations looked up by index. mapKickIndexForSeason turns an action index into one of
     * these, and getRotationAnimation and getTransitionTime test names against this array, so
     * reordering it changes all three.
     */
    private val grandpaAnimations = arrayOf(
        "mini_scene/kick_the_apple_tree",
        "apple/shake_apple_tree",
        "apple/shake_apple_tree_mega",
        "apple/juggle apples",
        "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree",
        "mini_scene/shake_winter_tree_mega",
        "apple/collection",
        "apple/eat"
    )

    /**
     * Stays null until initialize loads it, and every use goes through ?., so tasks skip the extra
     * tree while it is absent.
     */
    private var extraTreeActor: SpineLandscapeActor? = null
    /**
     * Indexes 0 to 7 are tree reactions chosen by mapShakeIndex or ShakeMega2Task. Index 8 is the
     * looping idle that each task sets once both spines are done.
     */
    private val treeAnimations = arrayOf(
        "kick_apple_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "kick_autumn_tree",
        "shake_autumn_tree_mega",
        "kick_winter_tree",
        "shake_winter_tree_mega",
        "idle"
    )
    /**
     * Animations for the extra tree actor, picked by resolveSeasonSpineIndex. Index 2 is also the
     * animation it is loaded with in initialize.
     */
    private val shakeMegaNames = arrayOf("kick_winter_tree", "shake_autumn_tree_mega", "shake_winter_tree_mega")
    /**
     * Decides whether a roll of 0 in onEnter stays 0 and whether the scene ends with the apple
     * animations; a season not in this list turns roll 0 into 1.
     */
    private val summerSeasons = listOf("summer")

    private fun getTreeSpine(): SpineObject {
        // Looks up "tree_spn" again on each call and casts it, so a missing child or a different
        // type throws here instead of giving null.
        return findTreeActor().getSpineObject()
    }

    private fun findTreeActor(): SpineLandscapeActor {
        return this.container.getChildByName("tree_spn") as SpineLandscapeActor
    }

    private fun getExtraTreeSpine(): SpineObject? {
        return extraTreeActor?.getSpineObject()
    }

    // Index into shakeMegaNames for the added tree, or -1 when it is not shown
    private fun resolveSeasonSpineIndex(actionIndex: Int): Int {
        // Actions 0 and 1 give 0 only in winter, and actions 2 and 3 give 1 in autumn and 2 in
        // winter; every other case gives -1. Example: action 2 in winter returns 2, so the extra
        // tree plays shakeMegaNames[2].
        return if (actionIndex == 0 || actionIndex == 1) {
            if (this.landscape.context.seasonInfo.seasonId == "winter") 0 else -1
        } else if (2 <= actionIndex && actionIndex < 4) {
            when (this.landscape.context.seasonInfo.seasonId) {
                "autumn" -> 1
                "winter" -> 2
                else -> -1
            }
        } else {
            -1
        }
    }

    /**
     * Maps an action index to a treeAnimations index for the season. Action 0 gives 4 in autumn
     * and 6 in winter. Actions 2 and 3 give 5 in autumn and 7 in winter. All other cases are
     * returned unchanged.
     */
    private fun mapShakeIndex(index: Int): Int {
        return if (index == 0) {
            when (this.landscape.context.seasonInfo.seasonId) {
                "autumn" -> 4
                "winter" -> 6
                else -> index
            }
        } else if (2 <= index && index < 4) {
            when (this.landscape.context.seasonInfo.seasonId) {
                "autumn" -> 5
                "winter" -> 7
                else -> index
            }
        } else {
            index
        }
    }

    /**
     * Maps an action index to a grandpaAnimations index. Only winter remaps anything: 0 becomes 5
     * and 2 becomes 6.
     */
    private fun mapKickIndexForSeason(index: Int): Int {
        // Example: action 0 in winter returns 5, so the actor plays
        // "mini_scene/kick_the_winter_tree" instead of "mini_scene/kick_the_apple_tree".
        return if (index == 0) {
            if (this.landscape.context.seasonInfo.seasonId == "winter") 5 else index
        } else {
            if (index == 2) {
                if (this.landscape.context.seasonInfo.seasonId == "winter") 6 else index
            } else {
                index
            }
        }
    }

    /**
     * Only chooseActivity sets this to true and nothing here resets it, so once started the fade
     * in onUpdate keeps running.
     */
    private var started = false
    override fun chooseActivity() {
        // Setting started turns on the fade in onUpdate.
        started = true
        // Queues an animation start with 2, a delay, the exit task and EndEvent. Ending on
        // EndEvent lets onRain recognize a finishing scene and leave it alone.
        this.enqueueCommand(AnimationStart(2))
        this.enqueueCommand(DelayCommand())
        this.enqueueCommand(createExitTask())
        this.enqueueCommand(EndEvent())
    }

    public override fun initialize() {
        super.initialize()
        this.playUmbrellaAnimation()
        // The extra tree is loaded here, before onEnter queues any task, so each task's start can
        // show and animate it.
        extraTreeActor =
            loadSkeleton("tree_add", shakeMegaNames[2], 1.0f)
    }

    fun onRain(event: EventDispatcher.Event) {
        if (event.type == "rain") {
            // Returns early while the umbrella is already opening or the scene is ending, so
            // repeated rain events do not restart the sequence.
            if (this.scriptController.stateType in listOf(GrandpaBase.UmbrellaOpenAction::class, EndEvent::class)) {
                return
            }

            // Clearing drops every queued tree action, so after rain the scene goes straight to
            // the umbrella open, animation, close, delay and exit steps.
            this.scriptController.clear()
            this.enqueueCommand(UmbrellaOpenAction())
            this.enqueueCommand(AnimationStart(2))
            this.enqueueCommand(UmbrellaCloseAction())
            this.enqueueCommand(DelayCommand())
            this.enqueueCommand(createExitTask())
            this.enqueueCommand(EndEvent())
        }
    }

    override fun getRotationAnimation(walkAnim: String, useRotation: Boolean): String? {
        // Any of this scene's own actor animations gets "rotation/0" when rotation is asked for
        // and null otherwise, never the base class choice. Other names fall through to super.
        return if (walkAnim in grandpaAnimations) {
            if (useRotation) "rotation/0" else null
        } else {
            super.getRotationAnimation(walkAnim, useRotation)
        }
    }

    public override fun getTransitionTime(cur: String, next: String): Float {
        // Switching into juggling (index 3) or eating (index 8) blends in zero time; any other
        // target uses the base transition time.
        return if (next == grandpaAnimations[3] || next == grandpaAnimations[8]) 0.0f else super.getTransitionTime(
            cur,
            next
        )
    }

    override fun onDispose() {
        super.onDispose()
        // Plays the village tree_shake sound, removes this listener to match the addListener in
        // onEnter, and hides the extra tree so it does not stay on screen.
        this.landscapeContext.soundPool.playVillageSound("tree_shake")
        this.eventDispatcher.removeListener(this)
        getExtraTreeSpine()?.setVisible(false)
    }

    override fun onEvent(e: EventDispatcher.Event) {
        onRain(e)
    }

    override fun onEnter() {
        // With flag 1 the actor faces left, spawn gets 8 (the same number the tasks pass to
        // navigation.getNode) and a look-up action (index 4) comes first. Otherwise the actor
        // walks in, may stretch, and starts animation 8.
        if (hasFlag(1)) {
            this.actorDirection = DirectionUtils.LEFT
            spawn(8, 0.0f, -1.0f)
            this.enqueueCommand(TreeActionTask(4))
        } else {
            prepareWalk()
            if (grandpaState.shouldStretch() && !attachments().hasAttachment()) {
                this.enqueueCommand(StretchAction())
            }

            this.enqueueCommand(AnimationStart(8))
        }

        // nextInt(1, 4) returns 1 to 3. Example: shakeCount 2 queues three kicks (action 0), each
        // followed by a look-up action with even odds.
        val shakeCount = this.random.nextInt(1, 4)
        // The range 0..shakeCount is inclusive, so the loop runs shakeCount + 1 times.
        for (i in 0..shakeCount) {
            this.enqueueCommand(TreeActionTask(0))
            if (this.random.nextBoolean()) {
                this.enqueueCommand(TreeActionTask(4))
            }
        }

        val seasonName = this.landscape.context.seasonInfo.seasonId
        when (seasonName) {
            "winter" -> {
                // In winter the apple_1 and apple_2 slots of the tree spine get
                // ColorTransform.create(0.0f) before any task runs; spring and naked get the same
                // below.
                this.getTreeSpine()
                    .setSlotColorTransform(
                        "apple_1",
                        ColorTransform.create(0.0f)
                    )
                this.getTreeSpine()
                    .setSlotColorTransform(
                        "apple_2",
                        ColorTransform.create(0.0f)
                    )
                // Counted like the kicks: 2 to 4 shakes (action 1), then one mega shake (action
                // 2), which in winter also starts the extra tree's shake_winter_tree_mega.
                val megaCount = this.random.nextInt(1, 4)
                for (i in 0..megaCount) {
                    this.enqueueCommand(TreeActionTask(1))
                }
                this.enqueueCommand(TreeActionTask(2))
            }

            "spring", "naked" -> {
                this.getTreeSpine()
                    .setSlotColorTransform(
                        "apple_1",
                        ColorTransform.create(0.0f)
                    )
                this.getTreeSpine()
                    .setSlotColorTransform(
                        "apple_2",
                        ColorTransform.create(0.0f)
                    )
            }

            else -> {
                // nextInt(3, 7) gives 3 to 6, and the inclusive loop makes 4 to 7 rounds. Each
                // round rolls 0, 1 or 2 with equal odds.
                val rounds = this.random.nextInt(3, 7)
                for (i in 0..rounds) {
                    var roll = this.random.nextInt(3)
                    // Example in autumn: a roll of 0 becomes 1 and queues TreeActionTask(2). That
                    // plays the actor's shake_apple_tree_mega with the tree's
                    // shake_autumn_tree_mega, so outside summer two of three rolls give that shake
                    // and action 1 never comes from this loop.
                    if (roll == 0) {
                        if (!summerSeasons.contains(this.landscape.context.seasonInfo
                                .seasonId)
                        ) {
                            roll = 1
                        }
                    }

                    when (roll) {
                        2 -> this.enqueueCommand(ShakeMega2Task())
                        1 -> this.enqueueCommand(TreeActionTask(2))
                        0 -> this.enqueueCommand(TreeActionTask(1))
                    }
                }

                // In summer the rounds end with collection (action 7) and then either juggling (3)
                // or eating (8) at even odds. These indexes are 3 or more, so the tasks leave the
                // tree spine untouched.
                if (summerSeasons.contains(seasonName)) {
                    this.enqueueCommand(TreeActionTask(7))
                    if (this.random.nextBoolean()) {
                        this.enqueueCommand(TreeActionTask(3))
                    } else {
                        this.enqueueCommand(TreeActionTask(8))
                    }
                }
            }
        }

        // The tree_shake event is sent before super.onEnter. The rain listener is only
        // added after that call, so rain that arrives earlier is not caught by this scene.
        this.eventDispatcher.dispatch(EventDispatcher.Event("tree_shake", this, persistent = true))
        super.onEnter()
        this.eventDispatcher.addListener("rain", this)
    }

    override fun onUpdate(elapsed: Long) {
        super.onUpdate(elapsed)
        // elapsed is divided by 1000, so it is taken as milliseconds and deltaTime is in seconds.
        val deltaTime = elapsed.toFloat() / 1000.0f
        val tree = getExtraTreeSpine()
        if (this.started && tree != null) {
            // Alpha drops by 1/12 per second, so from 1.0 the extra tree reaches 0 after 12 s of
            // updates. Example: a 500 ms update lowers it by about 0.042.
            tree.setAlpha(tree.getAlpha() - deltaTime / 12.0f)
        }
    }

    /**
     * One queued step that plays an actor animation and, for action indexes below 3, a matching
     * tree reaction. The index goes through mapKickIndexForSeason for the actor, and through
     * mapShakeIndex and resolveSeasonSpineIndex for the two trees.
     */
    inner class TreeActionTask(actionIndex: Int) : ActionTask() {
        private val actionIndex: Int = actionIndex

        override fun getName(): String {
            return this.actionName
        }

        override fun update(dt: Float) {
            val loc = this@GrandpaAppleTreeScene.navigation.getNode(8).getPosition()
            // Ease the actor toward the spot in front of the tree
            val targetX = loc.coords[0]
            // Each update keeps exp(-2 * dt) of the remaining gap. With dt 0.5 about 37% is left,
            // so the actor closes in without overshooting; the z target is 1 below the node's
            // second coordinate.
            this@GrandpaAppleTreeScene.actor
                .setWorldX(
                    targetX + (this@GrandpaAppleTreeScene.actor.getWorldX() - targetX) * exp(-dt * 2.0f)
                )
            val targetZ = loc.coords[1] - 1.0f
            this@GrandpaAppleTreeScene.actor
                .setWorldZ(
                    targetZ + (this@GrandpaAppleTreeScene.actor.getWorldZ() - targetZ) * exp(-dt * 2.0f)
                )
            val motion = this@GrandpaAppleTreeScene.motion
            val velocity = motion.velocity
            // speed is rebuilt from velocity scaled by 0.7 on every update, and velocity itself
            // keeps its values.
            motion.speed = Vector3(velocity.components[0] * 0.7f, velocity.components[1] * 0.7f, velocity.components[2] * 0.7f)
            // Once both the actor and the tree finish, the tree goes back to idle
            this.waitUntil(dt) {
                val track = this@GrandpaAppleTreeScene.skeletonActor.trackEntries[0]
                val current =
                    this@GrandpaAppleTreeScene.getTreeSpine().state.getCurrent(0)
                // Both conditions must hold: the actor track 0 is empty or complete, and the tree
                // spine track 0 is empty or complete. Only then does the tree go back to loop
                // treeAnimations[8] ("idle") and the task end. If either side loops, the task
                // never finishes.
                if ((track == null || track.isComplete) && (current == null || current.isComplete)) {
                    this@GrandpaAppleTreeScene.getTreeSpine().setAnimation(
                        0,
                        this@GrandpaAppleTreeScene.treeAnimations[8],
                        true,
                        false
                    )
                    return@waitUntil true
                }

                false
            }
            // The extra tree is put on the actor's x and y with z lower by 1 on every update,
            // including the update in which the task finishes.
            this@GrandpaAppleTreeScene.extraTreeActor?.setWorldX(this@GrandpaAppleTreeScene.actor.getWorldX())
            this@GrandpaAppleTreeScene.extraTreeActor?.setWorldY(this@GrandpaAppleTreeScene.actor.getWorldY())
            this@GrandpaAppleTreeScene.extraTreeActor?.setWorldZ(this@GrandpaAppleTreeScene.actor.getWorldZ() - 1.0f)
        }

        override fun start() {
            // Only x and z velocity are zeroed; y keeps its value.
            val velocity = this@GrandpaAppleTreeScene.motion.velocity
            velocity.components[0] = 0f
            velocity.components[2] = 0f
            // The actor animation index can change with the season: index 0 becomes 5 in winter,
            // and 2 becomes 6 in winter. The result picks from grandpaAnimations, so it must stay
            // below that array's size of 9.
            val indexMapped = mapKickIndexForSeason(this.actionIndex)
            val entry = this@GrandpaAppleTreeScene.task.setAnimation(
                0,
                this@GrandpaAppleTreeScene.grandpaAnimations[indexMapped], false
            )
            // An actor sound listener is attached only for animations 0, 5, 1 and 2. Others, such
            // as 6 for the winter mega shake, play without one.
            when (indexMapped) {
                5, 0 -> {
                    // entry is nullable, so when it is null no listener is set. Otherwise the
                    // sound loads when the spine fires an event named "snd" and is then panned by
                    // applyPan.
                    entry?.setListener { state, type, trackEntry, eventName ->
                        if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                            val sound = this@GrandpaAppleTreeScene.soundPlayer.loadVillageSound(
                                "kick.ogg"
                            )
                            this@GrandpaAppleTreeScene.soundPlayer.applyPan(
                                sound
                            )
                        }
                    }
                }

                1 -> {
                    entry?.setListener { state, type, trackEntry, eventName ->
                        if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                            val sound = this@GrandpaAppleTreeScene.soundPlayer.loadVillageSound(
                                "treeshake.ogg"
                            )
                            this@GrandpaAppleTreeScene.soundPlayer.applyPan(
                                sound
                            )
                        }
                    }
                }

                2 -> {
                    entry?.setListener { state, type, trackEntry, eventName ->
                        if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                            val sound = this@GrandpaAppleTreeScene.soundPlayer.loadVillageSound(
                                "treeshake2.ogg"
                            )
                            this@GrandpaAppleTreeScene.soundPlayer.applyPan(
                                sound
                            )
                        }
                    }
                }

                else -> {}
            }
            if (this.actionIndex < 3) {
                // mapShakeIndex returns 0 to 7 here, which are indexes into treeAnimations. Action
                // 1 is never remapped.
                val mapped = mapShakeIndex(this.actionIndex)
                val entry2 = this@GrandpaAppleTreeScene.getTreeSpine()
                    .setAnimation(
                        0,
                        this@GrandpaAppleTreeScene.treeAnimations[mapped],
                        false,
                        false
                    )
                // This listener sits on the tree spine, so a tree animation that fires "snd" plays
                // kick2.ogg in addition to any actor sound.
                entry2.setListener { state, type, trackEntry, eventName ->
                    if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                        val sound = this@GrandpaAppleTreeScene.soundPlayer.loadVillageSound(
                            "kick2.ogg"
                        )
                        this@GrandpaAppleTreeScene.soundPlayer.applyPan(sound)
                    }
                }
                val megaIndex = resolveSeasonSpineIndex(this.actionIndex)
                // Winter kicks and shakes and autumn mega shakes show the extra tree, scaled like
                // the actor, and start its animation. In other cases it keeps whatever state it
                // had.
                if (megaIndex >= 0) {
                    this@GrandpaAppleTreeScene.extraTreeActor?.setVisible(true)
                    this@GrandpaAppleTreeScene.extraTreeActor?.setScale(
                        this@GrandpaAppleTreeScene.actor.scale
                    )
                    val treeSpine = this@GrandpaAppleTreeScene.getExtraTreeSpine()
                    treeSpine?.setAnimation(
                        0,
                        this@GrandpaAppleTreeScene.shakeMegaNames[megaIndex],
                        false,
                        false
                    )
                }
            }
        }

        /**
         * getName returns this text, e.g. "action(2)", built once from the constructor parameter.
         */
        private val actionName: String = "action($actionIndex)"
    }

    /**
     * Follows the same flow as TreeActionTask with a fixed choice. The actor always uses slot 2,
     * and the tree plays shake_apple_tree_mega2 in every season except autumn and winter.
     */
    inner class ShakeMega2Task : ActionTask() {
        override fun getName(): String {
            return this.actionName
        }

        override fun update(dt: Float) {
            val loc = this@GrandpaAppleTreeScene.navigation.getNode(8).getPosition()
            // Ease the actor toward the spot in front of the tree
            val targetX = loc.coords[0]
            this@GrandpaAppleTreeScene.actor
                .setWorldX(
                    targetX + (this@GrandpaAppleTreeScene.actor.getWorldX() - targetX) * exp(-dt * 2.0f)
                )
            val targetZ = loc.coords[1] - 1.0f
            this@GrandpaAppleTreeScene.actor
                .setWorldZ(
                    targetZ + (this@GrandpaAppleTreeScene.actor.getWorldZ() - targetZ) * exp(-dt * 2.0f)
                )
            val motion = this@GrandpaAppleTreeScene.motion
            val velocity = motion.velocity
            motion.speed = Vector3(velocity.components[0] * 0.7f, velocity.components[1] * 0.7f, velocity.components[2] * 0.7f)
            // Once both the actor and the tree finish, the tree goes back to idle
            this.waitUntil(dt) {
                val track = this@GrandpaAppleTreeScene.skeletonActor.trackEntries[0]
                val current =
                    this@GrandpaAppleTreeScene.getTreeSpine().state.getCurrent(0)
                // Same completion rule as TreeActionTask: both track 0 entries must be empty or
                // complete before the tree loops idle.
                if ((track == null || track.isComplete) && (current == null || current.isComplete)) {
                    this@GrandpaAppleTreeScene.getTreeSpine().setAnimation(
                        0,
                        this@GrandpaAppleTreeScene.treeAnimations[8],
                        true,
                        false
                    )
                    return@waitUntil true
                }

                false
            }
            this@GrandpaAppleTreeScene.extraTreeActor?.setWorldX(this@GrandpaAppleTreeScene.actor.getWorldX())
            this@GrandpaAppleTreeScene.extraTreeActor?.setWorldY(this@GrandpaAppleTreeScene.actor.getWorldY())
            this@GrandpaAppleTreeScene.extraTreeActor?.setWorldZ(this@GrandpaAppleTreeScene.actor.getWorldZ() - 1.0f)
        }

        override fun start() {
            val velocity = this@GrandpaAppleTreeScene.motion.velocity
            velocity.components[0] = 0f
            velocity.components[2] = 0f
            // This always uses action slot 2, so in winter it plays grandpaAnimations[6].
            val indexMapped = mapKickIndexForSeason(2)
            val entry = this@GrandpaAppleTreeScene.task.setAnimation(
                0,
                this@GrandpaAppleTreeScene.grandpaAnimations[indexMapped], false
            )
            if (entry != null) {
                entry.setListener { state, type, trackEntry, eventName ->
                    if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                        val sound = this@GrandpaAppleTreeScene.soundPlayer.loadVillageSound(
                            "treeshake2.ogg"
                        )
                        this@GrandpaAppleTreeScene.soundPlayer.applyPan(sound)
                    }
                }
            }
            // Autumn and winter reuse the tree animations of action 2 (5 and 7). Any other season
            // gets treeAnimations[3], which no TreeActionTask index reaches.
            val mappedIndex = when (this@GrandpaAppleTreeScene.landscape.context.seasonInfo.seasonId) {
                "autumn" -> 5
                "winter" -> 7
                else -> 3
            }
            val entry2 = this@GrandpaAppleTreeScene.getTreeSpine()
                .setAnimation(
                    0,
                    this@GrandpaAppleTreeScene.treeAnimations[mappedIndex],
                    false,
                    false
                )
            entry2.setListener { state, type, trackEntry, eventName ->
                if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                    val sound = this@GrandpaAppleTreeScene.soundPlayer.loadVillageSound(
                        "kick2.ogg"
                    )
                    this@GrandpaAppleTreeScene.soundPlayer.applyPan(sound)
                }
            }
            // resolveSeasonSpineIndex(2) gives 1 in autumn and 2 in winter, so the extra tree
            // plays the same mega shake as in TreeActionTask(2).
            val megaIndex = resolveSeasonSpineIndex(2)
            if (megaIndex >= 0) {
                this@GrandpaAppleTreeScene.extraTreeActor?.setVisible(true)
                this@GrandpaAppleTreeScene.extraTreeActor?.setScale(this@GrandpaAppleTreeScene.actor.scale)
                val treeSpine = this@GrandpaAppleTreeScene.getExtraTreeSpine()
                treeSpine?.setAnimation(
                    0,
                    this@GrandpaAppleTreeScene.shakeMegaNames[megaIndex],
                    false,
                    false
                )
            }
        }

        private val actionName: String = "shakeMega2"
    }

    companion object
}

/**
 * Prefixes the name with "village/" before looking the sound up in the pool and playing it.
 */
private fun sound.SoundPool.playVillageSound(name: String) = getSound("village/$name").play()

/**
 * Evaluates done once per call and finishes the task the first time it returns true. The update
 * methods call this each frame, so the check repeats until then.
 */
private fun app.command.ActionTask.waitUntil(dt: Float, done: () -> Boolean) {
    if (done()) finish()
}
