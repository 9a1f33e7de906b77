/*
 * Picks an intermediate walk leg for an actor heading toward a WalkTarget, so a long walk can be
 * split into shorter random stretches. findTarget reads the actor's position, facing and current
 * ScriptSpineActor to resolve the destination. It returns null when no leg is needed or none fits.
 * The speed field, set through setSpeed, limits the leg length.
 */
package animal.behavior

import app.scene.ScriptSpineActor
import app.scene.WalkTarget
import util.DirectionUtils
import kotlin.math.abs
import kotlin.random.Random
import rs.lib.mp.gl.actor.Actor

class TargetFinder(private val actor: Actor) {

    private var speed = 0.1f

    fun findTarget(target: WalkTarget): WalkTarget? {
        if (speed == 0f) return null
        val worldX = actor.worldX
        val z = actor.worldZ
        val script = actor.currentScript as ScriptSpineActor
        val destX = target.resolveXFromNav(script.navigation, actor.direction)
        val destZ = target.resolveZ(script)
        val dx = destX - worldX
        // Destinations closer than 250 units in x get no intermediate leg.
        if (abs(dx) < 250) return null
        // Leg length scales inversely with speed: at 0.1, maxLeg is 2000, so the leg is 50 to 2000
        // units.
        val maxLeg = if (speed > 0.01) (200f / speed) else 1000f
        val legLength = kotlin.math.max(0f, (maxLeg - 50f)) * Random.nextFloat() + 50
        if (legLength > abs(dx)) {
            return null
        }

        // The leg runs along the actor's facing, and z is interpolated on the line to the
        // destination: x 0, z 0, dest (1000, 100), leg 500 gives z 50.
        val legX = worldX + DirectionUtils.sign(actor.direction) * legLength
        val legZ: Float
        if (z != destZ) {
            legZ = z + (legX - worldX) * (destZ - z) / dx
        } else legZ = z
        val leg = WalkTarget(legX, legZ)
        leg.enabled = true
        leg.flipped = true
        return leg
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
    }
}
