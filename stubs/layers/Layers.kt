// Stand-in for the landscape engine's generic layers (layers.SeasonLayer, SimpleLayer, Foreground, Ground, Birds).
package layers

import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import kotlin.random.Random

class SeasonLayer : LandscapePart("season")

open class SimpleLayer(name: String, distance: Float) : LandscapePart(name) {
    init {
        setDistance(distance)
    }
}

class Ground(name: String, val near: Float, val far: Float) : SimpleLayer(name, near)

// Scatters copies of one texture along the landscape width with random gaps thinned by density.
class Foreground(name: String) : LandscapePart(name) {
    private var density = 1f
    private var offset = 0f
    private var minGap = 100f
    private var maxGap = 100f
    private var animated = false
    private var depth = 0f
    var texturePath = ""
    val itemXs = ArrayList<Float>()

    fun setDensity(v: Float) { density = v }
    fun setOffset(v: Float) { offset = v }
    fun setMinGap(v: Float) { minGap = v }
    fun setMaxGap(v: Float) { maxGap = v }
    fun setAnimated(v: Boolean) { animated = v }
    fun setDepth(v: Float) { depth = v; container.y = v }

    override fun onLoad() {
        val random = Random(texturePath.hashCode())
        var x = offset
        val width = getLandscape().landscapeModel.width
        while (x < width) {
            if (random.nextFloat() < density) {
                itemXs.add(x)
                container.addChild(DisplayObject().also { it.name = texturePath; it.x = x })
            }
            x += minGap + (maxGap - minGap) * random.nextFloat()
        }
    }
}

// A flock that flies across the sky at a fixed altitude and wraps around the landscape width.
class Birds(distance: Float, name: String, parentId: String?) : LandscapePart(name) {
    var kind = ""
    private var altitude = 0f
    var x = 0f
        private set

    init {
        setDistance(distance)
        setParentId(parentId)
    }

    fun setAltitude(v: Float) { altitude = v; container.y = -v }

    override fun tick(dtMs: Long) {
        val width = getLandscape().landscapeModel.width
        x = (x + dtMs * 0.05f) % (if (width > 0f) width else 1f)
        container.x = x
    }
}
