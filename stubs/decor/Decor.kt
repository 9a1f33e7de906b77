// Stand-in for the landscape engine's decorations (decor.Garland, decor.SnowCover).
package decor

import app.landscape.LandscapeView
import landscape.LandscapePart
import rs.lib.mp.pixi.Container

class Garland(name: String) : LandscapePart(name)

class SnowCover(val view: LandscapeView) : Container() {
    var distanceMeters = 0f
        private set

    fun setWorldX(v: Float) { x = v }
    fun setWorldY(v: Float) { y = v }
    fun setDistanceMeters(v: Float) { distanceMeters = v }
}
