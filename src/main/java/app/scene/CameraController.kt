package app.scene

import app.spine.actor.SpineLandscapeActor
import math.Vector3
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Motion integrator of a script (not a camera): holds the actor's ground velocity (x, y, z in
 * units per second) and moves the actor by it every tick.
 */
class CameraController(private val script: ScriptSpineActor) {
    val velocity = Vector3(0f)
    private var mass = 1f

    /** Multiplies every displacement; a script can make its actor move faster or slower than set. */
    var speedScale = 1f

    /** The force approach() uses to reach a walking or running speed. */
    var acceleration = 4f

    /** Kept on the actor, so the actor's own setting and the script's are one. */
    var inertiaMode: SpineLandscapeActor.InertiaMode
        get() = script.skeletonActor.getInertiaMode()
        set(value) = script.skeletonActor.setInertiaMode(value)

    val speed: Float
        get() = velocity.data.let { sqrt(it[0] * it[0] + it[1] * it[1] + it[2] * it[2]) }

    fun setMass(mass: Float) {
        require(mass > 0f) { "mass must be positive: $mass" }
        this.mass = mass
    }

    /** Moves the velocity toward the target: at once without inertia, else by force / mass per second. */
    fun approach(target: Vector3, force: Float, dt: Float) {
        val k = if (inertiaMode == SpineLandscapeActor.InertiaMode.NO_INERTIA) 1f else min(1f, force / mass * dt)
        for (i in 0..2) velocity.data[i] += (target.data[i] - velocity.data[i]) * k
    }

    fun stop() {
        velocity.data.fill(0f)
    }

    /** Moves the actor by the velocity over dt real seconds, at the scene's speed. */
    fun integrate(dt: Float) {
        if (speed == 0f) return
        val actor = script.actor
        val k = speedScale * script.timeScale * dt
        actor.worldX += velocity.data[0] * k
        actor.worldZ += velocity.data[2] * k
    }
}
