/*
 * Plays one given clip as the whole scene, with the base's script bringing him out of the house
 * first; sleigh/idle also starts the chest attachment and spaces his head turns differently.
 */
package app.grandpa

import app.actor.ChestActions
import model.GrandpaAnimations
import app.command.PlayAnimationCommand
import util.CollectionsUtil

class GrandpaSingleAnimation(
    private val animation: String
) : GrandpaBase("grandpa_single_animation") {

    private val sleighAnims = arrayOf("sleigh/idle")

    companion object {}

    override fun getHeadAnimationDelay(headAnim: String): Float {
        if (animation != sleighAnims[0]) {
            return super.getHeadAnimationDelay(headAnim)
        }
        return if (headAnim == GrandpaAnimations.headTurnAnimations()[1] || headAnim == "head") CollectionsUtil.randomFloat(7.0f, 14.0f) else 1.0f
    }

    override fun buildScript() {
        enqueueCommand(
            PlayAnimationCommand(
                animation,
                false,
                true
            )
        )
        if (animation == sleighAnims[0]) {
            attachments().play(
                ChestActions.Mode.RANDOM_FORWARD
            )
        }
        resetState()
        skeletonActor.setVisible(false)
        // He was just hidden and stopped, so the base either shows him in place (flag 1) or
        // inserts the home-out ahead of the queued clip, after any start delay.
        super.buildScript()
    }
}
