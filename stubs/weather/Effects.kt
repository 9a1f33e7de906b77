// Stand-in for the landscape engine's weather effects layer (weather.Effects): rain or snow while it falls.
package weather

import common.Size
import landscape.LandscapePart
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

class Effects : LandscapePart("effects") {
    var nearSize = Size(0f, 0f)
    var farSize = Size(0f, 0f)
    var falling = ""
        private set

    override fun onUpdate(delta: LandscapeContextDelta) {
        val p = landscapeContext.weather.precipitation
        falling = if (p.isFalling()) p.mode else ""
        container.visible = falling != ""
    }
}
