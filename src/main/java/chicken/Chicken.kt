/*
 * Each chicken starts a fresh ChickenScript on any tick where it is alive, loaded and idle, so its
 * scripts run back to back. A script first asks the flock for a food portion: with one, it walks
 * near the feed spot and pecks three times; otherwise it walks to a random yard spot and pecks or
 * idles one to three times. ChickenFlock sets isAlive and visibility by weather and season.
 */
package chicken

import app.command.MoveTask
import app.landscape.LandscapeView
import app.scene.ScriptSpineActor
import app.spine.actor.SpineLandscapeActor
import math.Vector2
import kotlin.random.Random

/**
 * One chicken of the flock, of a breed (its skin). While alive it potters about the yard, one
 * ChickenScript after another; it runs to the food first when grandma has scattered some.
 */
class Chicken(view: LandscapeView, private val flock: ChickenFlock, private val breed: Int) : SpineLandscapeActor(view) {
    var isAlive = false

    init {
        name = "chicken"
        setAssetName("chicken")
        setAtlasName("chicken")
        setTextureNames(arrayOf("chicken.skel"))
        setInitialAnimation("idle")
        scale = 0.05f
        walkSpeed = 40f
        // Breed 24, for example, selects skin breed_24.
        loadThen { spineObject.skeleton.setSkin("breed_$breed") }
    }

    fun breedId() = breed

    override fun tick(delta: Long) {
        super.tick(delta)
        // A sheltered chicken has isAlive cleared and its script stopped, so none restarts here.
        if (isAlive && !isDisposed && isLoaded && currentScript == null) runScript(ChickenScript())
    }

    private inner class ChickenScript : ScriptSpineActor("chicken") {
        override fun onStart() {
            speed = walkSpeed
            if (flock.takeFood()) {
                // Offsets run -40..39 in x and -15..14 in z, spreading visitors around the feed
                // spot.
                walkTo(flock.feedSpot.add(Vector2(Random.nextInt(-40, 40).toFloat(), Random.nextInt(-15, 15).toFloat())))
                repeat(3) { addPlayAnimation("peck") }
                return
            }
            walkTo(flock.randomSpot())
            repeat(Random.nextInt(1, 4)) { addPlayAnimation(if (Random.nextBoolean()) "peck" else "idle") }
        }

        private fun walkTo(p: Vector2) {
            enqueueCommand(MoveTask(ChickenFlock.YARD_NODE).apply { setTarget(p) })
        }

        override fun onResetHook() = onFinish()
    }
}
