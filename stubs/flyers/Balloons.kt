// Stand-in for the landscape engine's hot-air balloons layer (flyers.Balloons): balloons rise up to a ceiling.
package flyers

import landscape.LandscapePart

class Balloons(name: String, parentId: String?) : LandscapePart(name) {
    private var maxHeight = 0f
    var height = 0f
        private set

    init {
        setParentId(parentId)
    }

    fun setMaxHeight(v: Float) { maxHeight = v }

    override fun tick(dtMs: Long) {
        height = (height + dtMs * 0.01f).coerceAtMost(maxHeight)
        container.y = -height
    }
}
