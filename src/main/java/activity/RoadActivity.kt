package activity

import app.grandpa.Grandpa
import app.grandpa.GrandpaScene
import app.scene.ScriptTargetBase
import app.scene.Terrain
import app.spine.actor.SpineLandscapeActor
import rs.core.task.AsyncTask
import app.actor.VillageActor

/** Grandpa goes out to the road and watches it, at its left or right stretch. */
class RoadActivity(grandpa: Grandpa, private val terrain: Terrain) : VillageActor.Named {
    private var node = 13
    override val activityId get() = "road_$node"

    fun chooseVariant() {
        // Picks at random among 13 and 23 those the terrain reports free. With neither free it
        // still goes to 13.
        node = listOf(13, 23).filter { terrain.isFree("road_$it") }.randomOrNull() ?: 13
    }

    // No place of its own: the scene walks him out along its route.
    inner class Participant : ScriptTargetBase() {
        override fun createTask(spineActor: SpineLandscapeActor): AsyncTask =
            GrandpaScene("grandpa_road", node, "mini_scene/look_in_the_sky", "wave/hand")
    }
}
