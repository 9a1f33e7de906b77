/*
 * Plays the start of the bone scene with zero blend time, choosing between two branches at random.
 */
package dog

import kotlin.random.Random
import app.command.BoneAnimationCommand
import app.command.PlayIdleCommand
import util.CollectionsUtil

class BoneStartDog() : AbstractDog() {
    override fun getTransitionDuration(cur: String, next: String): Float {
        return 0f
    }

    override fun onStart() {
        // nextFloat is in [0, 1), so this branch runs 20% of the time. It plays one happy-back
        // clip and skips the bone steps.
        if (Random.nextFloat() < 0.2f) {
            addPlayAnimation(arrayOf(
                "scene/digs/bone_start_happy_back",
                "scene/digs/bone_start_happy_back_lick",
                "scene/digs/bone_start_happy_back_sniff").random())
            onFinish()
        } else {
            addPlayAnimation(if (Random.nextBoolean()) "scene/digs/bone_start" else "scene/digs/bone_start_happy")
            val idleAnimationCommand = PlayIdleCommand("idle/default")
            idleAnimationCommand.setLooping(true)
            enqueueCommand(idleAnimationCommand)
            enqueueCommand(BoneAnimationCommand("bone_1", "bone_1"))
            enqueueCallback {
                dog.setBoneVisible(true)
                // Shows the bone again and clears the spot that BoneDigDog stores when it hides
                // the bone.
                dog.setBone(null)
            }
            onFinish()
        }
    }
}
