package app.scene

import app.spine.actor.SpineLandscapeActor
import level.LevelInfo
import rs.core.task.AsyncTask

/**
 * A walk target that also carries the task the actor runs on arrival (GoToTargetActivity starts it).
 */
abstract class ScriptTargetBase() : WalkTarget() {
    /**
     * Only x and level are set; the other WalkTarget fields keep their defaults.
     */
    constructor(x: Float, level: LevelInfo.LevelId) : this() {
        this.x = x
        this.level = level
    }

    /**
     * Built for whichever actor arrives, so one target can serve different actors.
     */
    abstract fun createTask(spineActor: SpineLandscapeActor): AsyncTask

    /** Gate checked before an actor is sent to the target. */
    open fun isConditionMet(): Boolean = true
}
