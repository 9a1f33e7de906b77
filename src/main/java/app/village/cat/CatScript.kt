/*
 * Shared base for the cat's scripts. It sets the animal's mass to 2, gives each prepared skeleton
 * a random playback speed and clears post-update listeners on cleanup. It also supplies blend
 * times between animation clips. Subclasses plug in through onResetHook, onActivate and the other
 * hooks, while doTick keeps running the AnimalWalkScript tick underneath.
 */
package app.village.cat

import animal.behavior.AnimalWalkScript
import kotlin.math.exp
import kotlin.random.Random
import app.text.NumberedNames
import math.MathHelper

abstract class CatScript : AnimalWalkScript("cat") {
    init {
        motion.setMass(2f)
    }

    val cat: Cat
        get() = actor as Cat

    private var worldZTimer = 0f
    private var startWorldZ = 0f

    override fun onCleanup() {
        super.onCleanup()
        skeletonActor.onPostUpdate.removeAll()
    }

    override fun onPrepare() {
        super.onPrepare()
        // The speed is uniform in [0.9, 1.1), so several cats on screen do not animate in
        // lockstep.
        skeletonActor.setAnimationSpeed(Random.nextFloat() * 0.2f + 0.9f)
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        val dt = deltaMs * 0.001f
        // While the timer is positive, worldZ is blended toward startWorldZ each tick with factor
        // exp(-2·dt), and the timer counts down by dt in seconds; a 16 ms tick gives dt 0.016.
        if (worldZTimer > 0) {
            worldZTimer -= dt
            actor.worldZ = MathHelper.lerp(actor.worldZ, startWorldZ, exp(-dt * 2))
        }
    }

    /** Plays one of the sitting idle clips. */
    fun playIdleAnimation() {
        addPlayAnimation(idleFrames.random())
    }

    /**
     * Checks run top to bottom and the first match wins. For example, idle/3 → walk/start blends
     * over 0.3 s, and anything leaving the grandma-pet end or fishing-busted clip cuts with no
     * blend. Pairs that match no check fall back to the base class.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn") {
            return 0.1f
        }
        if (cur == "run/0" && next == "run/turn") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/start") {
            return 0.3f
        }
        if (cur == "walk/stop" && next.startsWith("idle/")) {
            return 0.4f
        }
        if (cur == "walk/0" && next.startsWith("idle/")) {
            return 0.25f
        }
        if (cur.startsWith("idle/") && next == "walk/0") {
            return 0.25f
        }
        if (cur == "scene/grandma_pet/end") {
            return 0f
        }
        if (cur == "grandpa/fisher/fishing_busted") {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    companion object {
        /**
         * Sitting idle clip names, one of which playIdleAnimation picks at random.
         */
        val idleFrames = NumberedNames.create("sit/idle_", 5, 1)

        private val tracksPath = "sit/tracks"

        private val headTracksPath = "$tracksPath/head"
        private val tailTracksPath = "$tracksPath/tail"

        val restIdleFrames =  NumberedNames.create("lie/rest/idle_", 4, 1)
    }
}
