/*
 * Defines a bench target for one human. It is available while the event dispatcher holds that
 * human's bench flag, offers one left-facing slot, spans from 0 to the human's width plus 18, and
 * runs HumanInteractionDog for that human.
 */
package dog

import animal.behavior.TargetScriptAnimal
import app.scene.Human
import app.scene.WalkTarget
import app.spine.actor.SpineLandscapeActor
import humans.HumanSizes
import level.LevelInfo.LevelId
import rs.core.task.AsyncTask
import util.DirectionUtils

class HumanBenchActivity(private val human: Human, private val script: AbstractDog) : TargetScriptAnimal(LevelId.BENCH) {
    init {
        nodeId = 34
        offsetZ = 50f
        offsets = arrayOf(0f, computeWidth(human))
        direction = DirectionUtils.LEFT
        slots = arrayOf(WalkTarget.Slot(DirectionUtils.LEFT))
        pinned = true
        enabled = true
    }

    /**
     * getValue throws NoSuchElementException when the human has no width entry; a width of 100
     * gives 118.
     */
    private fun computeWidth(human: Human): Float {
        val sizes = HumanSizes.widthMap()
        return sizes.getValue(human) + 18
    }

    override fun isConditionMet(): Boolean = script.eventDispatcher.contains(human.benchFlag)

    override fun createTask(spineActor: SpineLandscapeActor): AsyncTask = HumanInteractionDog(human)

    companion object
}
