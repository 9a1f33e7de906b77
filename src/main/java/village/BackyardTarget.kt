package village

import animal.behavior.TargetScriptAnimal
import app.spine.actor.SpineLandscapeActor
import app.village.cat.IdleScript
import level.LevelInfo.LevelId
import rs.core.task.AsyncTask

/** The backyard gate spot (node 11 or 15); the cat idles there for a while. */
class BackyardTarget : TargetScriptAnimal(LevelId.BACKYARD) {
    /**
     * Each call gives a new IdleScript, so no state carries over from an earlier visit.
     */
    override fun createTask(spineActor: SpineLandscapeActor): AsyncTask = IdleScript()
}
