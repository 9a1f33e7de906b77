/*
 * Walk target at node 8 on the tree level that starts a TreeShakeActivity. Its condition always
 * holds, so the caller alone decides when to use it; in ScriptCatWander that means no tree_shake
 * event, the target ahead and a 50% chance.
 */
package app.village.cat

import app.spine.actor.SpineLandscapeActor
import animal.behavior.TargetScriptAnimal
import level.LevelInfo
import rs.core.task.AsyncTask
import app.scene.WalkTarget

class TreeShakeTarget(script: CatScript) : TargetScriptAnimal(LevelInfo.LevelId.TREE) {
    override fun isConditionMet(): Boolean {
        return true
    }

    init {
        nodeId = 8
        offsetZ = -1f
        offsets = arrayOf(-132f, -10f)
        // Two slots: port 1 for an actor facing 2, port 2 for one facing 1.
        slots = arrayOf(WalkTarget.Slot(1, 2), WalkTarget.Slot(2, 1))
        pinned = true
        enabled = true
    }

    override fun createTask(spineActor: SpineLandscapeActor): AsyncTask {
        return TreeShakeActivity()

    }

    private val script: CatScript = script

}
