package stage

import app.landscape.LandscapeView
import app.scene.WalkTarget
import level.LevelInfo
import level.LevelInfo.LevelId
import math.Vector2
import kotlin.random.Random
import util.DirectionUtils

/** Registry of the village's walking levels (road, tree line, bench, backyard), sized to the landscape on attach. */
class StageHelper {
    var levels: List<LevelInfo> = emptyList()
        private set

    fun attach(view: LandscapeView) {
        // The road runs past both edges of the world; the other levels end inside the garden.
        val half = view.worldWidth / 2f
        // Gates pair up by x: -420 and 500 join road and tree, 400 joins tree and bench, and 900
        // joins bench and backyard.
        levels = listOf(
            LevelInfo(LevelId.ROAD, 740f, -half - 200f, half + 200f, listOf(gate(-420f, LevelId.ROAD, DirectionUtils.UP), gate(500f, LevelId.ROAD, DirectionUtils.UP))),
            LevelInfo(LevelId.TREE, 930f, -half, 900f, listOf(gate(-420f, LevelId.TREE, DirectionUtils.DOWN), gate(500f, LevelId.TREE, DirectionUtils.DOWN), gate(400f, LevelId.TREE, DirectionUtils.UP))),
            LevelInfo(LevelId.BENCH, 1150f, 0f, half + 200f, listOf(gate(400f, LevelId.BENCH, DirectionUtils.DOWN), gate(900f, LevelId.BENCH, DirectionUtils.UP))),
            LevelInfo(LevelId.BACKYARD, 1400f, -half, half + 200f, listOf(gate(900f, LevelId.BACKYARD, DirectionUtils.DOWN)))
        )
    }

    private fun gate(x: Float, level: LevelId, port: Int) = WalkTarget(x, level).also { it.slots = arrayOf(WalkTarget.Slot(port)) }

    /**
     * This throws before attach, while the list is still empty.
     */
    fun findLevel(id: LevelId): LevelInfo = levels.firstOrNull { it.levelId == id } ?: throw IllegalArgumentException("no level $id")

    /** A random ground point (x, z) on the level. */
    fun findPosition(id: LevelId): Vector2 {
        val level = findLevel(id)
        // x falls in [minX, maxX), since nextFloat stays below 1.
        return Vector2(level.minX + Random.nextFloat() * (level.maxX - level.minX), level.z)
    }
}
