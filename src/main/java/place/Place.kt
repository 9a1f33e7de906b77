package place

import level.LevelInfo.LevelId

/** The kinds of place grandpa can stand on, as the village levels name them. */
object Place {
    object Kind {
        val ROAD = LevelId.ROAD
        val TREE = LevelId.TREE
        val BENCH = LevelId.BENCH
        val BACKYARD = LevelId.BACKYARD
    }
}
