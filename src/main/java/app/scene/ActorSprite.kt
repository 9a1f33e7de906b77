package app.scene

import math.Vector2
import rs.lib.mp.pixi.DisplayObject

/**
 * Debug marker drawn on the ground at a world point (a walk target), projected to the screen.
 */
class ActorSprite(private val landscape: HouseLandscape) : DisplayObject() {
    init {
        name = "target_marker"
        width = 8f
        height = 8f
    }

    fun setWorldPositionXZ(p: Vector2) {
        // p.y holds the world z. y is projected at height 0, so the marker sits on the ground.
        x = landscape.projector.toScreenX(p.x, p.y)
        y = landscape.projector.toScreenY(0f, p.y)
    }
}
