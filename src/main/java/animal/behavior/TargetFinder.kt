package animal.behavior

import app.scene.ScriptSpineActor
import app.scene.WalkTarget
import util.DirectionUtils
import kotlin.math.abs
import kotlin.random.Random
import rs.lib.mp.gl.actor.Actor

/**
 * Breaks a long walk into a random shorter leg toward a target.
 */
class TargetFinder(private val actor: Actor) {

    private var speed = 0.1f

    fun findTarget(target: WalkTarget): WalkTarget? {
        if (speed == 0f) return null
        val v = actor
        val worldX = v.getWorldX()
        val z = v.getWorldZ()
        val script = v.getScript() as ScriptSpineActor
        val dest_x = target.resolveXFromNav(script.navigation, v.direction)
        val dest_z = target.resolveZ(v.getScript() as ScriptSpineActor)
        val dx = dest_x - worldX
        // Targets closer than 250 units horizontally get no intermediate leg.
        if (abs(dx) < 250) return null
        val d = speed
        // Leg length scales inversely with speed: at 0.1, sd is 2000, so the leg is 50 to 2000
        // units.
        val sd = if (d > 0.01) (200f / d) else 1000f
        val maxWalkLength = kotlin.math.max(0f, (sd - 50f)) * Random.nextFloat() + 50
        if (maxWalkLength > abs(dx)) {
            return null
        }

        val n_x = worldX + DirectionUtils.toSign(v.direction) * maxWalkLength
        val n_z: Float
        if (z != dest_z) {
            // Z is interpolated along the straight line to the destination in proportion to the x
            // distance covered.
            n_z = z + (n_x - worldX) * (dest_z - z) / dx
        } else n_z = z
        val version: WalkTarget = WalkTarget(n_x, n_z)
        version.enabled = true
        version.flipped = true
        return version
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
    }
}
