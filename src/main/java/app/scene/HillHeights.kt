package app.scene

import app.landscape.part.HillItem

/** Ground line (y on the landscape image) of each hill strip, farthest first. */
object HillHeights {
    /**
     * A new list on each call; y grows toward the viewer.
     */
    fun heights(): List<Float> = listOf(548f, 572f, 596f, 622f)
}

/** The farthest hill, on the horizon: it drifts with the sky instead of staying fixed. */
class FirstHill(y: Float) : HillItem("hill1", y) {
    init {
        setBaseY(y)
        // Farther than SecondHill's 3000, so this hill sits behind it.
        setDistance(4000f)
    }
}

/** The second hill, between the horizon and the fixed near hills. */
class SecondHill(y: Float) : HillItem("hill2", y) {
    init {
        setBaseY(y)
        setDistance(3000f)
    }
}
