// Stand-in for the host's 2D physics engine (physics.PhysicsService): point bodies, distance joints, wind and gravity.
package physics

import kotlin.math.sqrt

class Body(val id: Long, var x: Float, var y: Float, val mass: Float, val damping: Float) {
    var vx = 0f
    var vy = 0f
    var angle = 0f
    var omega = 0f
    var torque = 0f
    var lift = 0f
    var gravityY = 0f
    var pinned = false
}

class Joint(val id: Long, val a: Body, val b: Body, val length: Float) {
    var factor = 1f
}

class PhysicsWorld(val handle: Long) {
    val bodies = LinkedHashMap<Long, Body>()
    val joints = LinkedHashMap<Long, Joint>()
    var windX = 0f
    var windY = 0f

    fun step(dtMs: Long) {
        val dt = dtMs / 1000f
        for (b in bodies.values) {
            if (b.pinned) continue
            b.vx += (windX / b.mass) * dt
            b.vy += (b.gravityY + windY / b.mass + b.lift * kotlin.math.abs(windX)) * dt
            b.vx *= 1f - b.damping.coerceIn(0f, 1f) * dt
            b.vy *= 1f - b.damping.coerceIn(0f, 1f) * dt
            b.x += b.vx * dt
            b.y += b.vy * dt
            b.omega += b.torque / b.mass * dt
            b.omega *= 1f - b.damping.coerceIn(0f, 1f) * dt
            b.angle += b.omega * dt
            b.torque = 0f
        }
        repeat(4) { for (j in joints.values) solve(j) }
    }

    private fun solve(j: Joint) {
        val dx = j.b.x - j.a.x
        val dy = j.b.y - j.a.y
        val d = sqrt(dx * dx + dy * dy)
        val target = j.length * j.factor
        if (d < 1e-4f || d <= target) return
        val wa = if (j.a.pinned) 0f else 1f
        val wb = if (j.b.pinned) 0f else 1f
        if (wa + wb == 0f) return
        val k = (d - target) / d / (wa + wb)
        j.a.x += dx * k * wa
        j.a.y += dy * k * wa
        j.b.x -= dx * k * wb
        j.b.y -= dy * k * wb
    }
}

class PhysicsEngine {
    private val worlds = HashMap<Long, PhysicsWorld>()
    private var nextId = 1L
    val world = this

    fun createWorld() = PhysicsWorld(nextId++).also { worlds[it.handle] = it }
    fun newId() = nextId++
    private fun findBody(id: Long) = worlds.values.firstNotNullOfOrNull { it.bodies[id] }

    fun setWind(handle: Long, x: Float, y: Float) {
        worlds[handle]?.let { it.windX = x; it.windY = y }
    }

    fun setBodyPosition(id: Long, x: Float, y: Float) {
        findBody(id)?.let { it.x = x; it.y = y; it.vx = 0f; it.vy = 0f }
    }

    fun setJointLengthFactor(id: Long, f: Float) {
        worlds.values.firstNotNullOfOrNull { it.joints[id] }?.factor = f
    }
}

object PhysicsService {
    val engine = PhysicsEngine()
}
