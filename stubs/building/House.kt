// Stand-in for the landscape engine's house layer (building.House): a house made of switchable parts (lit windows).
package building

import landscape.LandscapePart

class House(width: Float) : LandscapePart("house") {
    class Item(val part: LandscapePart)

    private val items = (1..4).map { Item(LandscapePart("window$it")) }

    init {
        setDistance(width)
        items.forEach { addChild(it.part) }
    }

    fun items() = items
}
