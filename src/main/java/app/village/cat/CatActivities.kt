package app.village.cat

import animal.behavior.AnimalState
import animal.behavior.GoToTargetActivity
import app.dog.CatPetScript
import app.event.EventDispatcher
import app.scene.WalkTarget
import geom.Range
import grandma.BenchActor
import math.Vector2
import time.Clock
import util.DirectionUtils
import kotlin.random.Random

/**
 * The cat sits beside grandma on the bench (node 34) while she is there; once per visit she pets it
 * (CatPetScript pairs this script with her bench script).
 */
class BenchSitActivity : CatScript() {
    var petting = false
        private set
    /**
     * Set once per script, so one visit gets one pet however long it lasts.
     */
    private var petted = false

    override fun onStart() {
        setPose(AnimalState.SIT)
    }

    override fun onResetHook() {
        // The sit lasts only while grandma's bench flag is set; without it the cat stands up and
        // finishes.
        if (eventDispatcher.contains("grandma_bench")) {
            val bench = landscapeContext.grandma.currentScript as? BenchActor
            if (!petted && bench != null) {
                petted = true
                // Returning skips the idle clip; the pet script takes this round.
                CatPetScript(this, bench).start()
                return
            }
            playIdleAnimation()
            return
        }
        setPose(AnimalState.STAND)
        onFinish()
    }

    /** The cat moves onto grandma's lap; the pet end moves it back by the same anchor. */
    fun beginPet() {
        petting = true
        // The anchor's x is -30, so the cat shifts 30 units left onto the lap.
        actor.worldX += getAnchor().x
    }

    fun endPet() {
        petting = false
    }

    override fun doFinish() {
        super.doFinish()
        // Stamped when the visit ends, so the wait for the next visit counts from there.
        cat.idleTime = Clock.now()
    }

    companion object {
        /** Offset of grandma's lap from the cat's bench spot. */
        fun getAnchor(): Vector2 = Vector2(-30f, 0f)
    }
}

/** The cat climbs the tree by node 8 and shakes it; "tree_shake" stays set meanwhile. */
class TreeShakeActivity : CatScript() {
    override fun onStart() {
        // Dispatched first so the flag is set while the clips play.
        eventDispatcher.dispatch(ActorTask("tree_shake"))
        addPlayAnimation("scene/tree_shake/start")
        // Two to four loops, since nextInt's upper bound is exclusive.
        repeat(Random.nextInt(2, 5)) { addPlayAnimation("scene/tree_shake/loop") }
        addPlayAnimation("scene/tree_shake/end")
        onFinish()
    }

    override fun doFinish() {
        super.doFinish()
        // Cancelled on finish, so the flag ends with the scene.
        eventDispatcher.cancel("tree_shake")
    }
}

/**
 * The cat sits by fishing grandpa (node 18). Once he dozes off ("fishing_sleep") it asks for the
 * catch; his answer means it is caught in the act.
 */
class FishingActivity : CatScript(), EventDispatcher.EventListener {
    private var requested = false
    private var busted = false

    override fun onStart() {
        eventDispatcher.addListener("interaction_response", this)
        setPose(AnimalState.SIT)
    }

    override fun onEvent(event: EventDispatcher.Event) {
        // Any response counts; the event itself is not examined.
        busted = true
    }

    override fun onResetHook() {
        // The cat leaves when it is caught or when grandpa has stopped fishing.
        if (busted || !eventDispatcher.contains("fishing")) {
            if (busted) addPlayAnimation("grandpa/fisher/fishing_busted")
            setPose(AnimalState.STAND)
            onFinish()
            return
        }
        // The request goes out only once per visit.
        if (!requested && eventDispatcher.contains("fishing_sleep")) {
            requested = true
            eventDispatcher.dispatch(EventDispatcher.Event("interaction_request", this))
        }
        playIdleAnimation()
    }

    override fun doFinish() {
        super.doFinish()
        eventDispatcher.removeListener(this)
    }
}

/** A short stroll ahead on the current level, kept inside the level's range. */
class IdleWalkActivity : CatScript() {
    override fun onStart() {
        val range = Range(route.minX, route.maxX)
        // 80 to 299 units ahead, clamped to the route's x range.
        val x = (actor.worldX + DirectionUtils.sign(actorDirection) * Random.nextInt(80, 300)).coerceIn(range.min, range.max)
        // Depth is kept, so the stroll stays on the current level.
        add(GoToTargetActivity(WalkTarget(x, actor.worldZ)))
        onFinish()
    }
}
