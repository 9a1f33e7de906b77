/*
 * Walk target at navigation node 2 on the bench level that hands the cat a DrinkMilkScript. It is
 * available only while the bowl is present and nobody is drinking. DrinkMilkScript holds
 * isDrinking for its whole run.
 */
package app.village.cat

import app.spine.actor.SpineLandscapeActor
import animal.behavior.TargetScriptAnimal
import level.LevelInfo
import rs.core.task.AsyncTask
import village.MilkBowlState
import app.scene.WalkTarget

class MilkBowlTarget
    (private val script: CatScript) : TargetScriptAnimal(LevelInfo.LevelId.BENCH) {
    override fun isConditionMet(): Boolean {
        return milkData.isPresent && !milkData.isDrinking
    }

    override fun createTask(spineActor: SpineLandscapeActor): AsyncTask {
        return DrinkMilkScript()
    }

    private val milkData: MilkBowlState
        get() = script.landscapeContext.milkBowlState

    init {
        nodeId = 2
        // This is the same bowl height that DrinkMilkScript adds to worldZ.
        offsetZ = MilkBowlState.bowlOffset
        offsets = arrayOf(
            2f,
            78f
        )
        slots = arrayOf(WalkTarget.Slot(1), WalkTarget.Slot(2), WalkTarget.Slot(3, 2))
        pinned = true
        enabled = true
        locked = true
    }

    override fun toString(): String {
        return "TargetCatMilkBowl"
    }
}
