package level

import app.scene.WalkTarget
import util.DirectionUtils

/**
 * A walking level of the village: the ground line at depth z from minX to maxX, and the gates
 * whose slots lead up (port 3) or down (port 4) to the neighbouring level.
 */
class LevelInfo(val levelId: LevelId, val z: Float, val minX: Float, val maxX: Float, val gates: List<WalkTarget>) {
    enum class LevelId(val id: String) {
        UNDEF("undef"), ROAD("road"), TREE("tree"), BENCH("bench"), BACKYARD("backyard");

        /** The level a port leads to from this one; left and right ports stay on it. */
        fun getLevel(port: Int): LevelId {
            // UP adds 1 to the ordinal and DOWN subtracts 1. For example, TREE up is BENCH, and
            // BACKYARD up is UNDEF.
            val i = ordinal + when (port) {
                DirectionUtils.UP -> 1
                DirectionUtils.DOWN -> -1
                else -> 0
            }
            // UNDEF leads to UNDEF for every port.
            return if (this == UNDEF || i < ROAD.ordinal || i > BACKYARD.ordinal) UNDEF else entries[i]
        }

        companion object {
            /**
             * A null or unknown id gives UNDEF.
             */
            fun fromId(id: String?): LevelId = entries.firstOrNull { it.id == id } ?: UNDEF
        }
    }

    /** Where an actor walking in the direction enters the level: its far end behind him. */
    fun startX(direction: Int): Float = if (direction == DirectionUtils.RIGHT) minX else maxX

    /** The end of the level the direction leads to. */
    fun endX(direction: Int): Float = if (direction == DirectionUtils.RIGHT) maxX else minX

    /**
     * Both ends count as inside.
     */
    fun contains(x: Float): Boolean = x in minX..maxX
}
