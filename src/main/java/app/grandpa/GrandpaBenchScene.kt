/*
 * Scripts grandpa's stay on the bench in one of four variants chosen by the constructor number: 0
 * idles or sleeps, 1 plays guitar, 2 plays balalayka and 3 reads a book. onEnter either spawns him
 * on the seat or walks him there, then queues the sit and the variant's start action and
 * subscribes to scene events. chooseActivity keeps filling the command queue with batches of the
 * inner state commands. The shared finishing flag is set by elapsed time or by rain, and it
 * switches chooseActivity to the finish-and-exit sequence. The book fall, the music state and
 * interaction replies go out as dispatcher events.
 */
package app.grandpa

import app.actor.ChestActions
import app.event.EventDispatcher
import app.event.EventDispatcher.Event
import math.Vector2
import util.DirectionUtils
import app.scene.Human
import app.scene.ScriptSpineActor.ApproachData
import sound.SoundInstance
import app.spine.actor.TrackOptions
import app.command.ActionTask
import app.command.AnimationEvent
import app.command.AnimationStart
import app.command.DelayCommand
import app.command.EndEvent
import app.command.MoveTask
import app.command.PlayAnimationCommand
import app.text.NumberedNames
import dog.HumanInteractionDog
import rs.lib.mp.gl.actor.Actor
import kotlin.random.Random

/**
 * Implements EventListener so onEnter can register it for six event types. variant is read in
 * onEnter, chooseActivity and canPetDog, and a value outside 0–3 matches none of their variant
 * branches.
 */
class GrandpaBenchScene(private val variant: Int) : GrandpaBase("grandpa_bench"), EventDispatcher.EventListener {

    // =========================================================================
    // State subclasses
    // =========================================================================

    inner class ActionState(val actionName: String) : ActionTask() {
        /**
         * Generic command that plays the animation named by actionName on track 0. Most steps
         * queued by chooseActivity are this class, and both rain handling and isSleepAction
         * recognise commands by that name.
         */
        override fun getName() = "action($actionName)"

        override fun onStart() {
            // The two start animations publish a persistent music_play event, which is cancelled
            // by name when a finish animation starts or in onDispose.
            if (actionName == "balalayika/balalayka_start" || actionName == "guitar/guitar_start") {
                eventDispatcher.dispatch(Event("music_play", this@GrandpaBenchScene, persistent = true))
            }
            // The sound is loaded only while musicHandle is null, so the three to five repeated
            // guitar or balalayka commands from one batch reuse the first instance instead of
            // stacking copies.
            if (musicHandle == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2")) {
                musicHandle = soundPlayer.loadVillageSound("village_guitar_loop.ogg", true)
            } else if (musicHandle == null && actionName == "balalayika/balalayka") {
                musicHandle = soundPlayer.loadVillageSound("balalaika.ogg", true)
            } else if (actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish") {
                // Finish animations cancel music_play and stop the playing sound, ending what the
                // start and loop actions began.
                eventDispatcher.cancel("music_play")
                musicHandle?.stop()
            }
            task.setAnimation(0, actionName, false)
        }

        /**
         * Advances track 0, then advanceScene halts the script's motion for this frame.
         */
        override fun update(timeDiff: Float) {
            updateAnimation(0, timeDiff)
            advanceScene(timeDiff)
        }
    }

    /**
     * Each instance plays one snore sound and one bench_sleep cycle. chooseActivity queues nine to
     * twelve of them in a row to form a sleep.
     */
    inner class SnoringSleepState : PlayAnimationCommand("bench/bench_sleep") {
        override fun getName() = "bench/bench_sleep"

        override fun onStart() {
            soundPlayer.loadVillageSound("snore.ogg")
            super.onStart()
        }
    }

    /**
     * Plays bench_sit through TrackOptions rather than the plain flag that SitState uses. It is
     * queued right after the variant's finish animation when he leaves the bench.
     */
    inner class GetUpState : ActionTask() {
        override fun getName() = "getup"

        override fun onStart() {
            task.setAnimation(0,
                TrackOptions("bench/bench_sit", false, false, true))
        }

        override fun update(timeDiff: Float) {
            updateAnimation(0, timeDiff)
            advanceScene(timeDiff)
        }
    }

    /**
     * Queued once in onEnter after the walk or spawn. getTransitionDuration blends a repeated
     * bench_sit in 0.1, and getRotationAnimation maps bench_sit to rotation/0.
     */
    inner class SitState : ActionTask() {
        override fun getName() = "sit"

        override fun onStart() {
            task.setAnimation(0, "bench/bench_sit", false)
        }

        override fun update(timeDiff: Float) {
            updateAnimation(0, timeDiff)
            advanceScene(timeDiff)
        }
    }

    /**
     * The page sound is scheduled with a delay of 1200, and the one-entry array means random
     * always returns leaf_through1. Unlike ActionState, update here does not call advanceScene.
     */
    inner class BookLeafThroughState : ActionTask() {
        override fun getName() = "bookLeafThrough"

        override fun onStart() {
            val sound = arrayOf("leaf_through1").random()
            soundPlayer.loadVillageSoundDelayed(
                1200L, "$sound.ogg")
            task.setAnimation(0, "reading/leaf_through", false)
        }

        override fun update(timeDiff: Float) {
            updateAnimation(0, timeDiff)
        }
    }

    /**
     * A fear reaction that also drops the book: partway through the animation it dispatches
     * book_fall, and on every frame it keeps his height tied to the ground.
     */
    inner class BookFearState : ActionTask() {
        override fun getName() = "bookFear"

        override fun onStart() {
            bookFallDone = false
            task.setAnimation(0, "reading/reaction_fear", false)
        }

        override fun update(timeDiff: Float) {
            // The threshold 121 / 30.0f is about 4.03 of trackTime. The null check skips frames
            // where track 0 has no entry.
            val track = skeletonActor.trackEntries[0]
            // bookFallDone is cleared in onStart and set again here, so "book_fall" is dispatched
            // at most once per fear reaction.
            if (!bookFallDone && track != null &&
                track.trackTime >= 121 / 30.0f
            ) {
                bookFallDone = true
                // tell the book to fall
                eventDispatcher.dispatch(Event("book_fall", this@GrandpaBenchScene))
            }
            updateAnimation(0, timeDiff)
            advanceScene(timeDiff)
            // Projects worldPos onto the landscape and sets world Z one unit above the projected
            // ground value, so the figure follows the terrain during the reaction.
            val ground = landscape.projectToGround(worldPos)
            actor.setWorldZ(ground.values[1] + 1.0f)
        }
    }

    /**
     * The spoken line is picked uniformly from two sounds under ru/. Like BookLeafThroughState,
     * update does not call advanceScene.
     */
    inner class BookSurpriseState : ActionTask() {
        override fun getName() = "bookSurprise"

        override fun onStart() {
            val sound = arrayOf("nu_i_nu", "yo_mayo").random()
            soundPlayer.loadVillageSound(
                "ru/$sound.ogg")
            task.setAnimation(0, "reading/reaction_surprise", false)
        }

        override fun update(timeDiff: Float) {
            updateAnimation(0, timeDiff)
        }
    }

    // =========================================================================
    // Members
    // =========================================================================

    private var finishing = false
    /**
     * Holds the guitar or balalayka sound loaded by ActionState. onUpdate pans it each frame and
     * onDispose stops it.
     */
    private var musicHandle: SoundInstance? = null
    private var bookFallDone = true

    // =========================================================================
    // Lifecycle
    // =========================================================================

    override fun onEnter() {
        // On the bench his props stop following him, and grandma is a partner of the scene.
        attachments().setEnabled(false)
        visitedStates.add(landscapeContext.grandma)
        // Slows the skeleton's playback to 0.65 of its normal speed.
        skeletonActor.setSpeedMultiplier(0.65F)
        actorDirection = DirectionUtils.LEFT

        // The seat x comes from the bench controller's offset for this actor, and y is fixed at
        // 65. Both the spawn and the walk target use this position.
        val benchPos = Vector2(
            landscapeContext.benchController.offsetFor(actor), 65f)
        // With flag 1 he is placed on the seat at once. Otherwise he walks there, first stretching
        // if grandpaState asks for it and he has no attachment.
        if (hasFlag(1)) {
            spawnAt(34, benchPos)
        } else {
            prepareWalk()
            if (grandpaState.shouldStretch() &&
                !attachments().hasAttachment()
            ) {
                enqueueCommand(StretchAction())
            }
            val walk = MoveTask(34,
                MoveTask.MoveMode.MOVE_OFFSET_EXACT)
            walk.setTarget(benchPos)
            enqueueCommand(walk)
        }

        // SitState always runs before the variant's start action. Variant 0 queues no start
        // action.
        enqueueCommand(SitState())
        when (variant) {
            1 -> enqueueCommand(ActionState("guitar/guitar_start"))
            2 -> enqueueCommand(ActionState("balalayika/balalayka_start"))
            3 -> enqueueCommand(ActionState("reading/book_start"))
        }

        // listen for events
        eventDispatcher.addListener("rain", this)
        eventDispatcher.addListener("appear", this)
        eventDispatcher.addListener("disappear", this)
        eventDispatcher.addListener("dog_bark", this)
        eventDispatcher.addListener("beware_road", this)
        eventDispatcher.addListener("interaction_request", this)
        // Grandma coming within 100 triggers onApproach, which wakes him if he is asleep.
        addApproach(ApproachData(
            "grandma", distance = 100f))

        // Announces the bench scene as a persistent event, which onDispose cancels.
        eventDispatcher.dispatch(Event("grandpa_bench", this, persistent = true))
    }

    /**
     * Runs the base update first, then hands any live music handle to applyPan each frame.
     */
    override fun onUpdate(timeDiff: Long) {
        super.onUpdate(timeDiff)
        musicHandle?.let { soundPlayer.applyPan(it) }
    }

    /**
     * Stops the music before the base disposal, then cancels both persistent events this scene
     * dispatched and unregisters the listener.
     */
    override fun onDispose() {
        musicHandle?.stop()
        super.onDispose()
        eventDispatcher.cancel("music_play")
        eventDispatcher.cancel("grandpa_bench")
        eventDispatcher.removeListener(this)
    }

    // =========================================================================
    // Activity
    // =========================================================================

    override fun chooseActivity() {
        // Balalayka sessions end once elapsedTime passes 30 and all other variants after 180.
        // finishing is never cleared, so once this limit is crossed or rain sets the flag, every
        // later call takes the exit branch.
        val maxTime = if (variant == 2) 30f else 180f
        if (elapsedTime > maxTime) finishing = true

        // The return keeps a normal activity from being queued behind the exit sequence, which
        // ends with EndEvent.
        if (finishing) {
            when (variant) {
                0 -> enqueueCommand(ActionState("bench/bench_sleep_finish"))
                1 -> enqueueCommand(ActionState("guitar/guitar_finish"))
                2 -> enqueueCommand(ActionState("balalayika/balalayka_finish"))
                3 -> enqueueCommand(ActionState("reading/book_finish"))
            }
            enqueueCommand(GetUpState())
            enqueueCommand(AnimationStart(2))
            enqueueCommand(DelayCommand())
            enqueueCommand(createExitTask())
            enqueueCommand(EndEvent())
            return
        }

        when (variant) {
            // About 20% of calls queue a full sleep. Of the rest, 80% pick a random idle and 20%
            // pick the apple idle, which is about 64% and 16% of all calls.
            0 -> {
                // sleeping variant
                if (Random.nextDouble() < 0.2f) {
                    // sleep sequence
                    enqueueCommand(ActionState("bench/bench_sleep_start"))
                    // nextInt(8, 12) returns 8 to 11, and 0..count is inclusive, so 9 to 12
                    // snoring states follow the sleep start; count 8, for example, queues 9.
                    val count = random.nextInt(8, 12)
                    for (i in 0..count) {
                        enqueueCommand(SnoringSleepState())
                    }
                    enqueueCommand(ActionState("bench/bench_sleep_finish"))
                } else {
                    val anim = if (Random.nextDouble() < 0.8f)
                        idleAnims.random() else "bench/bench_idle_apple"
                    enqueueCommand(ActionState(anim))
                }
            }
            1 -> {
                // guitar variant
                val anim = if (Random.nextDouble() < 0.5)
                    "guitar/guitar" else "guitar/guitar2"
                // nextInt(2, 5) yields 2 to 4, and the inclusive loop runs once more, so the
                // chosen tune repeats 3 to 5 times.
                val reps = random.nextInt(2, 5)
                for (i in 0..reps) {
                    enqueueCommand(ActionState(anim))
                }
            }
            2 -> {
                // balalayka variant
                val reps = random.nextInt(2, 5)
                for (i in 0..reps) {
                    enqueueCommand(ActionState("balalayika/balalayka"))
                }
            }
            3 -> {
                // reading variant
                val reps = random.nextInt(7, 10)
                for (i in 0..reps) {
                    enqueueCommand(ActionState("reading/book_idle"))
                    enqueueCommand(BookLeafThroughState())
                    // Out of 16 equal outcomes, 0 gives fear (1/16), 1–2 give surprise (2/16), 3–4
                    // give an extra page turn (2/16), and 5–15 add nothing (11/16).
                    when (random.nextInt(16)) {
                        0 -> {
                            // fear reaction
                            enqueueCommand(BookFearState())
                        }
                        1, 2 -> {
                            // surprise reaction
                            enqueueCommand(BookSurpriseState())
                        }
                        3, 4 -> {
                            enqueueCommand(
                                ActionState("reading/leaf_through"))
                        }
                    }
                }
            }
        }
    }

    // =========================================================================
    // Event handling
    // =========================================================================

    /** Wakes grandpa up and turns him towards [person] if he is sleeping. */
    private fun reactToPerson(person: Actor) {
        // Acts only when track 0 holds the sleep start or sleep animation, and otherwise ignores
        // the call. It aims his attention at the person with 8000, drops the current command, then
        // queues the wake-up and three plays of the first idle animation.
        if (listOf(
                "bench/bench_sleep_start",
                "bench/bench_sleep"
            ).contains(skeletonActor.trackNames[0])
        ) {
            attachments().setTarget(
                ChestActions.Target.TARGET, person, 8000)
            scriptController.cancelCurrent()
            enqueueCommand(ActionState("bench/bench_sleep_finish"))
            enqueueCommand(ActionState(idleAnims[0]))
            enqueueCommand(ActionState(idleAnims[0]))
            enqueueCommand(ActionState(idleAnims[0]))
        }
    }

    /**
     * Branches on the event type. For appear, disappear, dog_bark, beware_road and
     * interaction_request, checkNotNull throws IllegalStateException when the event carries no
     * target.
     */
    fun handleEvent(e: Event) {
        when (e.type) {
            "appear" -> {
                val target = checkNotNull(e.target)
                // Of the actors that appear, only the tractor draws his gaze.
                if (target.actor.name == "tractor") {
                    attachments().setTarget(
                        ChestActions.Target.TARGET,
                        target.actor)
                }
            }
            "dog_bark", "beware_road" -> {
                val who = checkNotNull(e.target?.actor)
                reactToPerson(who)
            }
            "disappear" -> {
                val target = checkNotNull(e.target)
                // His gaze returns to random only if he is still watching that tractor, so a newer
                // target is not overwritten.
                if (target.actor.name == "tractor" &&
                    attachments().focusActor == target.actor
                ) {
                    attachments().setTarget(
                        ChestActions.Target.RANDOM)
                }
            }
            "rain" -> {
                // Rain sets finishing so the next chooseActivity exits, removes queued ActionState
                // commands whose animation is in quietAnims, and queues the run animation event.
                // SnoringSleepState is not an ActionState, so queued snores stay in the queue.
                finishing = true
                scriptController.removeWhere {
                    it is ActionState &&
                            it.actionName in quietAnims
                }
                enqueueCommand(AnimationEvent("run"))
            }
            "interaction_request" -> {
                val target = checkNotNull(e.target)
                val who = target.actor
                // Grandma gets 1 only if she can interact and he is in a sleep command, and 0
                // otherwise. The dog gets a reply only for a HumanInteractionDog request aimed at
                // GRANDPA, and that reply is 1 when canPetDog holds. Other requesters get no
                // reply.
                if (who == landscapeContext.grandma) {
                    val responseEvent = Event(
                        "interaction_response", this,
                        if (landscapeContext.grandma.canInteract &&
                            isSleepAction()
                        ) 1 else 0)
                    eventDispatcher.dispatch(responseEvent)
                } else if (who == landscapeContext.dog &&
                    target is HumanInteractionDog &&
                    target.human == Human.GRANDPA
                ) {
                    eventDispatcher.dispatch(Event(
                        "interaction_response", this,
                        if (canPetDog()) 1 else 0))
                }
            }
        }
    }

    override fun onEvent(e: Event) {
        handleEvent(e)
    }

    /** Returns true if the current command is a sleep action. */
    private fun isSleepAction(): Boolean {
        // && binds tighter than ||, so this is true for an ActionState running bench_sleep_start
        // or for any SnoringSleepState. A bench_sleep_finish ActionState does not count.
        val currentTask = scriptController.currentCommand
        return currentTask is ActionState &&
                currentTask.actionName == "bench/bench_sleep_start" ||
                currentTask is SnoringSleepState
    }

    /** Returns true if grandpa can answer an interaction request from the dog. */
    private fun canPetDog(): Boolean {
        // Holds only for variant 0, before finishing is set, and while currentAction is null.
        return variant == 0 && !finishing && currentAction == null
    }

    // =========================================================================
    // Callback overrides
    // =========================================================================

    override fun onApproach(data: ApproachData) {
        // Throws if the approach data has no cached actor. Only grandma's approach is handled,
        // through the same sleep check that dog barks use.
        val other = checkNotNull(data.cachedActor)
        if (other.name == "grandma") {
            reactToPerson(other)
        }
    }

    override fun getRotationAnimation(
        anim: String, isRotation: Boolean
    ): String? {
        // bench_sit gets a rotation animation only when isRotation is true. The null for the other
        // case is returned directly, so the base lookup is never used for bench_sit.
        if (anim == "bench/bench_sit") {
            return if (isRotation) "rotation/0" else null
        }
        return super.getRotationAnimation(anim, isRotation)
    }

    /**
     * Any animation in blockedAnims, the sleep reactions included, refuses interruption before the
     * base rules are consulted.
     */
    override fun canInterrupt(animName: String): Boolean {
        if (animName in blockedAnims) return false
        return super.canInterrupt(animName)
    }

    override fun getTransitionDuration(
        fromAnim: String, toAnim: String
    ): Float {
        return when {
            // A repeated sit blends in 0.1 and the apple idle cuts in with no blend. All other
            // pairs use the base duration.
            fromAnim == toAnim && fromAnim == "bench/bench_sit" -> 0.1f
            toAnim == "bench/bench_idle_apple" -> 0f
            else -> super.getTransitionDuration(fromAnim, toAnim)
        }
    }

    // =========================================================================
    // Companion
    // =========================================================================
    companion object {
        /**
         * Built by NumberedNames from the prefix and the two numbers as given. quietAnims and
         * reactToPerson index it 0 to 2, and it must stay declared above quietAnims, which reads
         * it during companion initialization.
         */
        private val idleAnims: Array<String> =
            NumberedNames.create("bench/idle_", 3, 1)

        /**
         * Appended to blockedAnims, so none of these reactions can be interrupted.
         */
        val sleepReactionAnims: Array<String> = arrayOf(
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4"
        )

        /**
         * Animations that rain strips from the queue when they are pending as ActionState
         * commands.
         */
        private val quietAnims: Array<String> = arrayOf(
            "bench/bench_sit",
            idleAnims[0],
            idleAnims[1],
            idleAnims[2],
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "guitar/guitar",
            "guitar/guitar2",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise"
        )

        /**
         * The array plus appends sleepReactionAnims, which therefore has to be initialized above
         * this declaration.
         */
        private val blockedAnims: Array<String> = arrayOf(
            "bench/bench_sleep_start",
            "bench/bench_sleep_finish",
            "bench/bench_sleep",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
            "reading/reaction_thought"
        ) + sleepReactionAnims
    }
}

/** While he sits, nothing moves him: the step keeps him still on the seat. */
private fun ActionTask.advanceScene(@Suppress("UNUSED_PARAMETER") dt: Float) = getScript().motion.stop()
