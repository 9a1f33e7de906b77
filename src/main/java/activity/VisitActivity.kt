package activity

import app.command.AnimationStart
import app.command.DelayCommand
import app.grandpa.Grandpa
import app.grandpa.GrandpaScene
import app.scene.ScriptTargetBase
import app.scene.Terrain
import app.spine.actor.SpineLandscapeActor
import rs.core.task.AsyncTask
import app.actor.VillageActor
import kotlin.random.Random

/**
 * Grandpa visits the neighbours: he leaves along the road to one of its ends, stays away a while
 * and comes back home.
 */
class VisitActivity(grandpa: Grandpa, private val terrain: Terrain) : VillageActor.Named {
    private var roadEnd = 11
    private var awayMs = 0
    override val activityId get() = "visit_$roadEnd"

    /** Which way he goes: to a road end no one else is visiting. */
    fun chooseVariant() {
        // Picks at random among the free road ends 11 and 15. If both are taken it still goes to
        // 11.
        roadEnd = listOf(11, 15).filter { terrain.isFree("visit_$it") }.randomOrNull() ?: 11
    }

    fun prepare() {
        // 20 to 60 seconds inclusive: the upper bound of nextInt is exclusive, hence 60_001.
        awayMs = Random.nextInt(20_000, 60_001)
    }

    // No place of its own: the scene walks him out along its route.
    inner class Participant : ScriptTargetBase() {
        override fun createTask(spineActor: SpineLandscapeActor): AsyncTask = VisitScene()
    }

    /**
     * The route is home node 13, then the chosen end. roadEnd is read when the scene is built, so
     * chooseVariant must run before createTask.
     */
    private inner class VisitScene : GrandpaScene("grandpa_visit", arrayOf(13, roadEnd)) {
        override fun onEnter() {
            super.onEnter()
            // Waits the drawn time after the walk out, then walks back to 13. Without prepare the
            // wait is 0 and he turns straight back.
            enqueueCommand(DelayCommand(awayMs))
            enqueueCommand(AnimationStart(13))
        }
    }
}
