// Stand-in for the landscape engine's New Year tree part (holiday.NewYearTree).
package holiday

import landscape.LandscapePart

class NewYearTree(distance: Float, name: String, parentId: String?) : LandscapePart(name) {
    init {
        setDistance(distance)
        setParentId(parentId)
    }

    fun setOffsetX(v: Float) = setX(v)
    fun setOffsetY(v: Float) = setY(v)
}
