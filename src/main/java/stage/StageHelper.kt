package stage

import app.landscape.LandscapeView
import app.scene.WalkTarget
import level.LevelInfo
import level.LevelInfo.LevelId
import math.Vector2
import kotlin.random.Random

/** Registry of the village's walking levels (road, tree line, bench, backyard), sized to the landscape on attach. */
class StageHelper {
    var levels: List<LevelInfo> = emptyList()
        private set

    fun attach(view: LandscapeView) {
        // The road runs past both edges of the world; the other levels end inside the garden.
        val half = view.worldWidth / 2f
        levels = listOf(
            LevelInfo(LevelId.ROAD, 740f, -half - 200f, half + 200f, listOf(gate(-420f, LevelId.ROAD, 3), gate(500f, LevelId.ROAD, 3))),
            LevelInfo(LevelId.TREE, 930f, -half, 900f, listOf(gate(-420f, LevelId.TREE, 4), gate(500f, LevelId.TREE, 4), gate(400f, LevelId.TREE, 3))),
            LevelInfo(LevelId.BENCH, 1150f, 0f, half + 200f, listOf(gate(400f, LevelId.BENCH, 4), gate(900f, LevelId.BENCH, 3))),
            LevelInfo(LevelId.BACKYARD, 1400f, -half, half + 200f, listOf(gate(900f, LevelId.BACKYARD, 4)))
        )
    }

    private fun gate(x: Float, level: LevelId, port: Int) = WalkTarget(x, level).also { it.slots = arrayOf(WalkTarget.Slot(port)) }

    fun findLevel(id: LevelId): LevelInfo = levels.firstOrNull { it.levelId == id } ?: throw IllegalArgumentException("no level $id")

    /** A random ground point (x, z) on the level. */
    fun findPosition(id: LevelId): Vector2 {
        val level = findLevel(id)
        return Vector2(level.minX + Random.nextFloat() * (level.maxX - level.minX), level.z)
    }
}
