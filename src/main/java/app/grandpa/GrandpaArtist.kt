/*
 * Drives a grandpa actor that paints either a summer tree (variant 0) or the Mona Lisa with
 * grandma (variant 1), then walks home. On entry a variant-1 actor asks other actors for an
 * interaction, and a reply from grandma starts a shared Mona Lisa activity. Each reset queues the
 * painting steps as ActionStep commands, followed by a move, a delay, a home-in script and an end
 * event. The overrides choose walk, turn and transition animations by variant and by the actor's
 * direction, and they tie walk playback to the move speed.
 */
package app.grandpa

import app.dog.MonaLisaActivity
import app.dog.TwoActorScript
import app.command.ActionTask
import app.command.AnimationStart
import app.command.DelayCommand
import app.command.EndEvent
import app.command.MoveTask
import common.DefaultConfig
import util.DirectionUtils
import app.event.EventDispatcher.Event
import app.event.EventDispatcher.EventListener
import rs.core.p
import math.Vector2
import app.text.NumberedNames

class GrandpaArtist(variant: Int) : GrandpaBase("grandpa_artist"), EventListener {

    /**
     * Stays 0 until grandma's interaction_response arrives, after which it holds that event's
     * code.
     */
    private var responseCode: Int = 0;
    /**
     * Mutable because onEnter can drop a variant-1 actor back to 0, and later choices read the
     * updated value.
     */
    private var variant: Int = variant;
    /**
     * Set only after the "artist/monalisa/start" step, and consumed by the next ActionStep.
     */
    private var flipped = false;


    /**
     * Plays a single named animation on track 0 as a queued command, and update reports the
     * progress of that track.
     */
    inner class ActionStep(actionId: String) : ActionTask() {

        private val text: String = "action($actionId)"
        private val actionId: String = actionId;

        override fun getName(): String {
            return text;
        }

        override fun update(progress: Float) {
            updateAnimation(0, progress)
        }

        override fun play() {
            // Zeroing all three velocity components stops any leftover motion, so the actor stands
            // still while the step plays.
            val velocity = motion.velocity
            velocity.values[0] = 0f
            velocity.values[1] = 0f
            velocity.values[2] = 0f

            if (flipped) {
                flipped = false
                actorDirection = DirectionUtils.opposite(actorDirection)
            }
            // Only the "artist/monalisa/start" step leaves flipped set, so the next ActionStep
            // turns actorDirection back to its opposite before it starts.
            flipped = (actionId == "artist/monalisa/start");
            task.setAnimation(0, actionId, false);
        }

    }

    companion object {
        private val summerTreePaintFrames = NumberedNames.create("artist/summer_tree/paint_", 6, 1);
        private val summerTreeIdleFrames = NumberedNames.create("artist/summer_tree/idle_", 6, 1);
        private val monalisaPaintFrames = NumberedNames.create("artist/monalisa/paint_", 6, 1);
        private val monalisaIdleFrames = NumberedNames.create("artist/monalisa/idle_", 7, 1);

        /**
         * Exposes the Mona Lisa frame names to code outside this class.
         */
        fun getMonalisaIdle(): Array<String> {
            return monalisaIdleFrames
        }
        fun getMonalisaPaint(): Array<String> {
            return monalisaPaintFrames;
        }
        /**
         * Returns NaN for names that are not walk animations. "artist/monalisa/walk2" is checked
         * on its own because isWalkAnimation does not list it. For a walk, the speed is the scale
         * factor times the move speed.
         */
        private fun computeWalkSpeed(artist: GrandpaArtist, name: String, base: Float): Float {
            if (!artist.isWalkAnimation(name) && name != "artist/monalisa/walk2") {
                return Float.NaN;
            }
            return artist.skeletonActor.getScaleFactor() * artist.skeletonActor.getMoveSpeed()
        }
    }

    override fun onDispose() {
        super.onDispose()
        // Stops dispatches to this actor after disposal, undoing the addListener call made in
        // onEnter.
        eventDispatcher.removeListener(this)
    }

    override fun onEvent(event: Event) {
        return onInteractionEvent(event)
    }

    override fun onEnter() {
        setBaseScale(1.2f)
        setScaleVariance(0.1f);
        // Registers computeWalkSpeed as the callback that the skeleton actor consults for each
        // animation name.
        skeletonActor.getDefaultScale { name, base ->
            computeWalkSpeed(this, name, base)
        }
        if (variant == 1) {
            eventDispatcher.addListener("interaction_response", this);
            eventDispatcher.dispatch(Event("interaction_request", this, flags));
            // Unless flag 2 is set or a response has already set responseCode, the actor falls
            // back to the summer-tree variant, and the start point below follows that choice.
            if(!hasFlag(2) && responseCode == 0) {
                variant = 0;
            }
        }
        val startOffset: Vector2;
        val startNode: Int;

        if (variant == 1) {
            startOffset = Vector2(-100f, -20f);
            startNode = 7
        } else {
            startOffset = Vector2(0f, 0f)
            startNode = 46;
        }
        // With flag 1 set, the actor is placed directly at the start point facing left; without
        // it, the start is queued as animation commands.
        if (hasFlag(1)) {
            actorDirection = DirectionUtils.LEFT;
            spawnAt(startNode, startOffset);
        } else {
            actorDirection = DirectionUtils.LEFT;

            if (variant == 1) {
                // Only variant 1 queues AnimationStart(9) before the start at node 7.
                enqueueCommand(AnimationStart(9));
            }
            enqueueCommand(AnimationStart(startNode, startOffset, true));
        }
    }

    /**
     * Logs only when both the debug config and verbose are on. It ignores every event type except
     * interaction_response.
     */
    fun onInteractionEvent(event: Event) {
        if (DefaultConfig.debug) {
            if(verbose) {
                p("===${skeletonActor.name}.onEvent(${event.type})");
            }
        }
        if(event.type == "interaction_response") {
           // A response without a target throws IllegalStateException here.
           val target = checkNotNull(event.target);
            // Only a response from grandma's script is accepted; responses from other actors are
            // ignored.
            if(target.skeletonActor == landscapeContext.grandma) {
                this.responseCode = event.code;
                if(this.responseCode == 1) {
                    // Only code 1 starts the shared activity. Any other code is stored without
                    // further action.
                    currentAction = MonaLisaActivity(this, target, TwoActorScript.StartMode.NONE)
                }
            }
        }
    }

    override fun onResetHook() {
        // An unfinished action is finished before being cleared, so a reset never leaves a
        // half-run activity attached.
        if (currentAction != null && !currentAction!!.isFinished()) {
            currentAction?.finish()
        }
        currentAction = null;
        if(variant == 0) {
            enqueueCommand(ActionStep("artist/start"));
            // Each of the six paint steps is preceded, with a one-in-three chance, by the idle
            // step of the same index. The loop reads indices 0 to 5, so both summer-tree arrays
            // need at least six entries.
            for (i in 0..5) {
                if (random.nextInt(3) == 0) {
                    enqueueCommand(ActionStep(summerTreeIdleFrames[i]));
                }
                enqueueCommand(ActionStep(summerTreePaintFrames[i]));
            }
            enqueueCommand(ActionStep("artist/summer_tree/finish"));
        }
        enqueueCommand(MoveTask(2, MoveTask.MoveMode.MOVE));
        enqueueCommand(DelayCommand());
        val homeIn = Grandpa.HomeInScript(grandpa);
        homeIn.setLooping(false);
        // The home-in script uses a first animation that depends on the variant and always ends
        // with "artist/home_in".
        homeIn.setAnimations(if (variant == 1) {
            Pair("artist/monalisa/home_in", "artist/home_in");
        } else {
            Pair("artist/summer_tree/home_in", "artist/home_in");
        });

        enqueueCommand(homeIn);
        enqueueCommand(EndEvent());
    }

    override fun getTurnAnimationName(angle: Float, start: Boolean): String {
        var name: String;
        // Applies only while the current motion is "walk"; other motions use the base class names.
        // Example: when starting at 10 degrees, facing right, with variant 0, the result is
        // "artist/summer_tree/walk2". When starting at 30 degrees, it is
        // "artist/diagonal_walk_45".
        if(skeletonActor.currentMotion() == "walk") {
            name = "artist/walk";

            if(start) {
                // A bend below 20 degrees uses walk2 only when the actor is not facing left;
                // facing left keeps "artist/walk".
                if(angle < 20.0f) {
                    if(actorDirection != DirectionUtils.LEFT) {
                        if (variant == 1) {
                            name = "artist/monalisa/walk2";
                        } else {
                            name = "artist/summer_tree/walk2";
                        }
                    }
                } else {
                    name = "artist/diagonal_walk_45";
                }
            } else if (angle < 20.0f){
            } else {
                if (variant == 1) {
                    name = "artist/monalisa/diagonal_walk_from_45"
                } else {
                    name = "artist/diagonal_walk_from_45";
                }
            }
        } else {
            name = super.getTurnAnimationName(angle, start);
        }
        return name;
    }

    /**
     * Cuts to the next animation with no blend for the pairs listed here, for any step that leaves
     * "artist/monalisa/start", and for any step into or out of "artist/monalisa/finish". All other
     * pairs use the base class duration.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if(cur == "" && next == "artist/start") {
            return 0.0f;
        }
        if (next == "artist/home_out") {
            return 0.0f;
        } else if (next == "artist/summer_tree/home_in"
            || next == "artist/monalisa/home_in" ||
            cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2" ||
            cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45" ||
            cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45") {
            return 0.0f;
        } else if(cur == "artist/monalisa/start") {
            return 0.0f;
        }
        if (cur == "artist/monalisa/finish" || next == "artist/monalisa/finish") {
            return 0.0f;
        } else {
            return super.getTransitionDuration(cur, next);
        }
    }

    override fun getAnimationTimeScale(track: Int, name: String): Float {
        // Walk animations play at the move speed. "artist/monalisa/walk2" is not in the list, so
        // it gets the base time scale.
        if(isWalkAnimation(name)) {
            return skeletonActor.getMoveSpeed();
        } else {
            return super.getAnimationTimeScale(track, name);
        }
    }

    private fun isWalkAnimation(name: String): Boolean {
        return name == "artist/walk" || name == "artist/summer_tree/walk2" || name == "artist/diagonal_walk_45"
                || name == "artist/monalisa/diagonal_walk_from_45" || name == "artist/diagonal_walk_from_45"
    }

    override fun getHomeOutAnimation(index: Int): Pair<String, String> {
        // Any index other than 1 throws IllegalArgumentException.
        require(index == 1)
        return Pair("artist/home_out", "artist/home_out");
    }

    override fun onUpdate(delta: Long) {
        super.onUpdate(delta);
    }
}
