package dog

import animal.behavior.Animal
import animal.behavior.AnimalState
import app.command.ActionTask
import app.spine.actor.TrackOptions

/**
 * Changes the animal's pose one step at a time (stand - sit - lie), playing each
 * "pose_change/<from>_to_<to>" clip on track 0, and records the new pose when the last clip ends.
 */
class PoseController(private val pose: AnimalState) : ActionTask() {
    private val clips = ArrayList<String>()
    private var index = 0

    override fun getName(): String = "pose($pose)"

    override fun onStart() {
        val animal = getScript().actor as Animal
        // Poses are stepped through in order. For example, STAND to LIE gives
        // "pose_change/stand_to_sit" then "pose_change/sit_to_lie".
        var cur = order.indexOf(animal.pose)
        val target = order.indexOf(pose)
        // A current pose outside the order (cur -1), or one equal to the target, gives no clips,
        // so the pose is recorded at once.
        while (cur != target && cur >= 0) {
            val next = if (target > cur) cur + 1 else cur - 1
            clips.add("pose_change/" + order[cur].name.lowercase() + "_to_" + order[next].name.lowercase())
            cur = next
        }
        playNext()
    }

    override fun update(dt: Float) {
        val entry = getScript().spineObject.state.getCurrent(0)
        // The next clip starts once track 0 is empty or its entry has completed.
        if (entry == null || entry.isComplete) playNext()
    }

    private fun playNext() {
        // The pose is recorded only after the last clip.
        if (index == clips.size) {
            (getScript().actor as Animal).setPoseState(pose)
            finish()
            return
        }
        getScript().task.setAnimation(0, TrackOptions(clips[index++], false))
    }

    companion object {
        private val order = listOf(AnimalState.STAND, AnimalState.SIT, AnimalState.LIE)
    }
}
