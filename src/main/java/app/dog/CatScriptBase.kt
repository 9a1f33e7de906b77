package app.dog

import app.navigation.Navigation
import app.scene.HouseLandscape
import app.scene.VillageLifePart
import app.spine.actor.SpineLandscapeActor
import stage.StageHelper

abstract class CatScriptBase(actorA: SpineLandscapeActor, actorB: SpineLandscapeActor) : TwoActorScript(actorA, actorB) {

    private val landscape = actorA.landscape.landscape as HouseLandscape

    // Every round takes two steps; onEvenStep runs when a new round begins.
    protected var step = -1
        set(value) {
            field = value
            // Runs after the field is stored, so the hook already sees the new step; step starts
            // at -1, so the first increment to 0 triggers it.
            if (value % 2 == 0) onEvenStep()
        }

    /**
     * Integer division: steps 0 and 1 give 0, steps 2 and 3 give 1, so both actors see the same
     * round.
     */
    protected val round: Int
        get() = step / 2

    fun getStageHelper(): StageHelper {
        return village.stageHelper
    }

    val village: VillageLifePart
        get() = landscape.life

    val navigation: Navigation
        get() = village.navigation

    protected open fun onEvenStep() {
    }
}
