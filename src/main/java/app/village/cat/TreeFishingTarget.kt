/*
 * Walk target at node 18 on the tree level that starts a FishingActivity. It is offered only while
 * the fishing event exists. Height and offsets depend on the season: winter uses Z -42 with
 * offsets -130 and 0, and other seasons use Z -10 with -140 and 0.
 */
package app.village.cat

import app.spine.actor.SpineLandscapeActor
import animal.behavior.TargetScriptAnimal
import level.LevelInfo
import rs.core.task.AsyncTask
import app.scene.WalkTarget
import util.DirectionUtils

class TreeFishingTarget(private val script: CatScript) :
    TargetScriptAnimal(LevelInfo.LevelId.TREE) {


    override fun isConditionMet(): Boolean {
        return script.eventDispatcher.contains("fishing")
    }

    init {
        val context = script.landscapeContext.landscapeContext
        val seasonId: String = context.model.season.id
        nodeId = 18
        offsetZ = if (seasonId == "winter") -42f else -10f
        offsets = if (seasonId == "winter") arrayOf(-130f, 0f) else arrayOf(
            -140f,
            0f
        )
        // Always faces right, single slot, only while the fishing task exists.
        direction = DirectionUtils.RIGHT
        slots = arrayOf(WalkTarget.Slot(1))
        pinned = true
        enabled = true
    }

    override fun createTask(spineActor: SpineLandscapeActor): AsyncTask {
        return FishingActivity()
    }
}
