package app.grandpa

import app.command.AnimationEvent
import app.command.AnimationStart
import app.command.PlayAnimationCommand
import app.command.TurnCommand

/**
 * A short grandpa scene: he comes out of the house (with flag 1 he is at the first spot of the
 * route already), walks the route of navigation nodes, plays the clips on track 0 in turn and goes
 * home. A skin dresses him for the scene; an action name is posted on the village event board
 * while the scene runs.
 */
open class GrandpaScene(id: String, private val route: Array<Int>, private val skin: String? = null, vararg clips: String) : GrandpaBase(id) {
    protected val clips = clips.toMutableList()
    private var actionName: String? = null

    /**
     * A single node makes a one-spot route with no skin.
     */
    constructor(id: String, node: Int, vararg clips: String) : this(id, arrayOf(node), null, *clips)

    fun setActionName(name: String) {
        actionName = name
    }

    override fun onEnter() {
        // He walks unless the scene says otherwise (a run may be left over from the last one).
        startWalkAnimation()
        skin?.let {
            grandpa.spine.skeleton.setSkin(it)
            grandpa.applySkinVisibility(true)
        }
        // The action name goes on the board as he enters; doFinish cancels it.
        actionName?.let { eventDispatcher.dispatch(ActorTask(it)) }
        if (hasFlag(1)) {
            // With flag 1 he is placed at the route's first node instead of walking out.
            spawn(route[0])
            skeletonActor.isVisible = true
        } else {
            prepareWalk()
        }
        // He walks the whole route first; the clips then play in the order given.
        enqueueCommand(AnimationStart(route))
        for (clip in clips) enqueueCommand(PlayAnimationCommand(clip))
        super.onEnter()
    }

    override fun doFinish() {
        actionName?.let { eventDispatcher.cancel(it) }
        // Only a scene that changed the skin puts the first one back.
        if (skin != null) grandpa.applyInitialSkin()
        super.doFinish()
    }
}

/**
 * variant must be 0, 1 or 2; any other index throws ArrayIndexOutOfBoundsException.
 */
class GrandpaWaveScene(variant: Int) : GrandpaScene("grandpa_wave", 13, arrayOf("wave/hand", "wave/hat", "wave/sleepy")[variant])

class GrandpaPetScene(isPetting: Boolean) : GrandpaScene("grandpa_pet", 5, if (isPetting) "pet/petting" else "pet/call")

class GrandpaNoopScene : GrandpaScene("grandpa_noop", 2, "mini_scene/look_around")

class GrandpaSleepScene : GrandpaScene("grandpa_sleep", 9, "sleep/sleep_start", "sleep/sleep", "sleep/sleep_finish")

class GrandpaYawnScene : GrandpaScene("grandpa_yawn", 2, "mini_scene/yawn")

class GrandpaTalkScene : GrandpaScene("grandpa_talk", 0, "talk/talk_start", "talk/talk", "talk/talk_finish")

/**
 * Variant 0 plants at node 20, any other at node 36.
 */
class GrandpaPlantScene(variant: Int) : GrandpaScene("grandpa_plant", if (variant == 0) 20 else 36, "plant/dig", "plant/seed", "plant/water")

class GrandpaHelloScene : GrandpaScene("grandpa_hello", 13, "mini_scene/hello")

class GrandpaLaughScene : GrandpaScene("grandpa_laugh", 0, "mini_scene/laugh")

/**
 * With an array route and nothing more, there is no skin and no clip: only the walk.
 */
class GrandpaWalkAroundScene : GrandpaScene("grandpa_walk_around", arrayOf(3, 9, 35, 33))

class WalkAroundHouseScene : GrandpaScene("grandpa_walk_around_house", arrayOf(3, 9, 35, 33, 2))

class GrandpaBlinkScene : GrandpaScene("grandpa_blink", 2, "mini_scene/blink")

class GrandpaCoffeeScene : GrandpaScene("grandpa_coffee", 2, "coffee/drink_start", "coffee/drink", "coffee/drink_finish")

class GrandpaBenchChickenScene : GrandpaScene("grandpa_bench_chicken", 20, "feed_chicken/look", "feed_chicken/laugh")

class GrandpaHandClapScene : GrandpaScene("grandpa_hand_clap", 0, "mini_scene/hand_clap")

/** He tends to what he needs most: a stretch when tired, a wipe of the brow when hot. */
class GrandpaCareScene(needs: care.GrandpaNeeds) : GrandpaScene(
    "grandpa_care", 9, if (needs.isTired()) "stretch" else if (needs.isHot()) "mini_scene/sweat" else "mini_scene/scratch_beard"
)

/**
 * With an array route, the third argument is the skin: "sport" dresses him, and the three workout
 * clips follow.
 */
class GrandpaWorkoutScene : GrandpaScene("grandpa_workout", arrayOf(0), "sport", "workout/squats", "workout/push_ups", "workout/jumping_jacks")

class GrandpaThinkingScene : GrandpaScene("grandpa_thinking", 9, "mini_scene/thinkig_like_steve", "mini_scene/scratch_head")

/** He swims in the pond, with the rubber duck if [duck]. */
class GrandpaSwimScene(duck: Boolean) : GrandpaScene(
    "grandpa_swim", arrayOf(18), "naked_strip", "swimming/get_in_water", if (duck) "swimming/swim_duck" else "swimming/swim", "swimming/get_out_of_water"
)

class GrandpaSunbatheScene : GrandpaScene("grandpa_sunbathe", arrayOf(5), "naked_flowers", "sunbathe/lie_down", "sunbathe/lie", "sunbathe/get_up")

class GrandpaSkiScene : GrandpaScene("grandpa_ski", arrayOf(1), "winter2", "ski/start", "ski/ride", "ski/stop")

class GrandpaSkatingScene : GrandpaScene("grandpa_skating", arrayOf(18), "winter2", "skating/start", "skating/skate", "skating/stop")

class GrandpaYogaScene : GrandpaScene("grandpa_yoga", arrayOf(9), "sport2", "yoga/lotus", "yoga/tree", "yoga/breath")

/** He walks to and fro across the yard, turning at each end. */
class GrandpaTurnsScene : GrandpaScene("grandpa_turns", arrayOf(0, 5)) {
    // These commands queue after the scene's route, so he turns only once he reaches node 5.
    override fun onEnter() {
        super.onEnter()
        // Turning with 0 means turning around from whatever facing he has then.
        enqueueCommand(TurnCommand(0))
        enqueueCommand(AnimationStart(arrayOf(0, 13)))
        enqueueCommand(TurnCommand(0))
    }
}

class GrandpaBucketScene : GrandpaScene("grandpa_bucket", 33, "bucket/fill", "bucket/carry", "bucket/pour")

class GrandpaCupScene : GrandpaScene("grandpa_cup", 2, "cup/drink_start", "cup/drink", "cup/drink_finish")

/** He builds the snowman at its spot by the tree; the build time keeps it there for a week. */
class SnowmanScript : GrandpaScene("grandpa_snowman", arrayOf(8), "winter2", "snowman/roll_ball", "snowman/build", "snowman/admire") {
    override fun onEnter() {
        super.onEnter()
        // Queued after the clips, so the timestamp is the model time when the snowman is finished.
        enqueueCallback {
            landscape.getLandscape().getPersistentData().setTimestamp("snowman_build_timestamp", landscape.getModel().time.getMillis())
        }
    }
}

class JumpScript : GrandpaScene("grandpa_jump", 0, "joy/joy_jump")

/** He runs across the yard from one road end to the other. */
class RunThroughScript : GrandpaScene("grandpa_run_through", arrayOf(11, 15)) {
    override fun onEnter() {
        // Queued before the route, so he runs it after startWalkAnimation; the walk queued after
        // the route sets him back.
        enqueueCommand(AnimationEvent("run"))
        super.onEnter()
        enqueueCommand(AnimationEvent("walk"))
    }
}

/** He rakes the fallen leaves under the tree; variant 1 ends with a jump into the heap. */
class AutumnLeavesScript(private val variant: Int) : GrandpaScene("grandpa_leaves", 8) {
    private var season = "autumn"

    fun setSeason(season: String) {
        this.season = season
    }

    override fun onEnter() {
        // The clips are added on entering, so setSeason must be called before that.
        clips.add("$season/rake_leaves")
        if (variant == 1) clips.add("$season/jump_in_leaves")
        super.onEnter()
    }
}
