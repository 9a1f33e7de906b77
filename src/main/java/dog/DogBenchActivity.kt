/*
 * Defines a bench target for the dog that is available only while the script's event dispatcher
 * holds "music_play", and whose task is a DogBenchActor.
 */
package dog

import animal.behavior.TargetScriptAnimal
import app.spine.actor.SpineLandscapeActor
import level.LevelInfo.LevelId
import rs.core.task.AsyncTask

class DogBenchActivity(private val script: AbstractDog) : TargetScriptAnimal(LevelId.BENCH) {
    init {
        nodeId = 34
        offsetZ = 50f
        offsets = arrayOf(-180f, 100f)
        pinned = false
        enabled = true
    }

    override fun isConditionMet(): Boolean = script.eventDispatcher.contains("music_play")

    override fun createTask(spineActor: SpineLandscapeActor): AsyncTask = DogBenchActor()
}
