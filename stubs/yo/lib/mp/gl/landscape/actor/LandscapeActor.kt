// Stand-in for the landscape engine's plain actor (yo.lib.mp.gl.landscape.actor.LandscapeActor): shows one display object, optionally driven by physics bodies.
package yo.lib.mp.gl.landscape.actor

import landscape.LandscapeBase
import landscape.LandscapeModel
import math.Vector2
import physics.Body
import physics.Joint
import physics.PhysicsService
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Polyline

open class LandscapeActor(val model: LandscapeModel, body: DisplayObject) : Actor(body) {
    constructor(landscape: LandscapeBase, body: DisplayObject) : this(landscape.landscapeModel, body)

    private val world get() = model.landscape.physicsWorld
    private val bodies = ArrayList<Body>()
    private val jointIds = ArrayList<Long>()
    val physicsBody: List<Long> get() = bodies.map { it.id }
    val worldPositionXY get() = Vector2(worldX, worldY)

    private fun addBody(x: Float, y: Float, mass: Float, damping: Float) =
        Body(PhysicsService.engine.newId(), x, y, mass, damping).also { bodies.add(it); world.bodies[it.id] = it }

    private fun addJoint(a: Body, b: Body, length: Float) =
        Joint(PhysicsService.engine.newId(), a, b, length).also { world.joints[it.id] = it; jointIds.add(it.id) }.id

    fun addConvexShape(density: Float, friction: Float, restitution: Float, damping: Float, lift: Float, gravityY: Float) {
        addBody(worldX, worldY, density, damping).also {
            it.angle = rotation
            it.lift = lift
            it.gravityY = -gravityY
        }
        model.landscape.ticker.onTick.add(::sync)
    }

    // One body per point of the polyline content, each joined to the next; returns the joint ids.
    fun addRopeShape(length: Float, width: Float, gravity: Vector2, damping: Float, hanging: Boolean, pinFirst: Boolean = false): List<Long> {
        val pts = (content as Polyline).points
        val seg = length / (pts.size - 1).coerceAtLeast(1)
        pts.forEach { p -> addBody(p.x, p.y, width * 10f, damping).also { it.gravityY = if (hanging) gravity.y else 0f } }
        bodies.first().pinned = pinFirst
        val ids = (1 until bodies.size).map { addJoint(bodies[it - 1], bodies[it], seg) }
        model.landscape.ticker.onTick.add(::sync)
        return ids
    }

    fun addJointBall(other: LandscapeActor, index: Int, otherIndex: Int, anchor: Vector2, otherAnchor: Vector2) =
        addJoint(bodies[index], other.bodies[otherIndex], 0f)

    fun applyTorque(t: Float) {
        bodies.firstOrNull()?.let { it.torque += t }
    }

    fun removeShape() {
        model.landscape.ticker.onTick.remove(::sync)
        jointIds.forEach { world.joints.remove(it) }
        bodies.forEach { world.bodies.remove(it.id) }
        jointIds.clear()
        bodies.clear()
    }

    private fun sync(dt: Long) {
        val c = content
        if (c is Polyline && bodies.size > 1) {
            c.points = Array(bodies.size) { Vector2(bodies[it].x, bodies[it].y) }
        } else bodies.firstOrNull()?.let {
            worldX = it.x
            worldY = it.y
            rotation = it.angle
        }
    }
}
