package app.village.cat

import app.spine.actor.SpineLandscapeActor
import animal.behavior.TargetScriptAnimal
import level.LevelInfo
import rs.core.task.AsyncTask
import app.scene.WalkTarget
import util.DirectionUtils

class BenchTarget(private val script: CatScript) :
    TargetScriptAnimal(LevelInfo.LevelId.BENCH) {
    override fun isConditionMet(): Boolean {
        return script.eventDispatcher.contains("grandma_bench")
    }

    init {
        // Node 34 with two slots. The cat is pinned there facing left while the grandma
        // bench task runs.
        nodeId = 34
        offsetZ = 40f
        offsets = arrayOf(0f, 97.5f)
        direction = DirectionUtils.LEFT
        slots = arrayOf(WalkTarget.Slot(1), WalkTarget.Slot(3))
        pinned = true
        enabled = true
    }

    override fun createTask(spineActor: SpineLandscapeActor): AsyncTask {
        return BenchSitActivity()
    }
}
