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
    /**
     * Units per second. Only x and z move the actor; integrate ignores y.
     */
    val velocity = Vector3(0f)
    private var mass = 1f

    /** Multiplies every displacement; a script can make its actor move faster or slower than set. */
    var speedScale = 1f

    /** The force approach() uses to reach a walking or running speed. */
    var acceleration = 4f

    /**
     * Null until set; after that the script's own mode wins over the actor's.
     */
    private var ownInertiaMode: SpineLandscapeActor.InertiaMode? = null

    /** The script's own setting (it may be set before the script has an actor), else the actor's. */
    @get:JvmName("inertiaModeValue") @set:JvmName("inertiaModeValue")
    var inertiaMode: SpineLandscapeActor.InertiaMode
        get() = ownInertiaMode ?: script.skeletonActor.getInertiaMode()
        set(value) {
            ownInertiaMode = value
        }

    /** The velocity as a vector; setting it copies the components into the velocity. */
    var speed: Vector3
        get() = velocity
        set(value) {
            // The components are copied, so the caller's vector is not kept and can be reused.
            value.data.copyInto(velocity.data)
        }

    private val length: Float
        get() = velocity.data.let { sqrt(it[0] * it[0] + it[1] * it[1] + it[2] * it[2]) }

    fun setMass(mass: Float) {
        this.mass = mass
    }

    /** Moves the velocity toward the target: at once without inertia, else by force / mass per second. */
    fun approach(target: Vector3, force: Float, dt: Float) {
        // Capped at 1 so a long frame or a light mass cannot overshoot. Force 4, mass 1 and dt 0.1
        // close 40% of the gap.
        val blend = if (inertiaMode == SpineLandscapeActor.InertiaMode.NO_INERTIA) 1f else min(1f, force / mass * dt)
        for (i in 0..2) velocity.data[i] += (target.data[i] - velocity.data[i]) * blend
    }

    /** The same, for a ground velocity given as (x, z). */
    fun approach(target: math.Vector2, force: Float, dt: Float) = approach(Vector3(target.x, 0f, target.y), force, dt)

    fun stop() {
        velocity.data.fill(0f)
    }

    /** Moves the actor by the velocity over dt real seconds, at the scene's speed. */
    fun integrate(dt: Float) {
        // A still actor is left untouched.
        if (length == 0f) return
        val actor = script.actor
        // Velocity 100, speedScale 1, timeScale 2 and dt 0.5 move the actor 100 units.
        val scale = speedScale * script.timeScale * dt
        actor.worldX += velocity.data[0] * scale
        actor.worldZ += velocity.data[2] * scale
    }
}
