package app.scene

import level.LevelInfo.LevelId
import kotlin.math.abs

/**
 * Where grandpa's own scenes can take place: the kind of place (level) he stands on, and which
 * activity places a running scene has taken.
 */
class Terrain(private val life: VillageLifePart) {
    private val taken = HashSet<String>()

    /** The level whose depth is nearest to grandpa's. */
    fun placeKind(): LevelId {
        val z = life.grandpa.worldZ
        // The match is by depth alone; with no levels the kind is UNDEF.
        return life.stageHelper.levels.minByOrNull { abs(it.z - z) }?.levelId ?: LevelId.UNDEF
    }

    fun isFree(activityId: String) = activityId !in taken

    /**
     * A set, so occupying twice needs only one release.
     */
    fun occupy(activityId: String) {
        taken.add(activityId)
    }

    fun release(activityId: String) {
        taken.remove(activityId)
    }
}
