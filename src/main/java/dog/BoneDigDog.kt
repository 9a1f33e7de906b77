/*
 * Plays the bone-burying scene with zero blend time. It stands the dog up and runs the bone clips,
 * then hides the bone and stores a spot 40 units along the facing sign.
 */
package dog

import animal.behavior.AnimalState
import util.DirectionUtils
import app.command.BoneAnimationCommand

class BoneDigDog : AbstractDog() {
    override fun getTransitionDuration(cur: String, next: String): Float {
        return 0f
    }

    override fun onStart() {
        setPose(AnimalState.STAND)
        enqueueCommand(BoneAnimationCommand("bone_1", ""))
        addPlayAnimation("scene/digs/bone_end")
        enqueueCallback {
            dog.setBoneVisible(false)
            dog.setBone(DogActor.BoneData(dog.worldX + DirectionUtils.sign(dog.direction) * 40, dog.levelId))
        }
        onFinish()
    }
}
