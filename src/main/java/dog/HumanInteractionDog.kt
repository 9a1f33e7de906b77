/*
 * Lies down beside one human and keeps asking, through the event dispatcher, to be petted. onStart
 * sits the dog, lays it down and adds a short delay. Each reset then either gets up once
 * elapsedTime reaches 30, or sends "interaction_request" and, if no petting starts, waits again.
 * onActivate and onDeactivate bracket the listener that receives "interaction_response".
 * onBeforeFinish stamps the idle time that AbstractDog compares before offering another bench
 * activity.
 */
package dog

import app.dog.PettingActivity
import app.scene.Human
import app.scene.ScriptSpineActor
import app.event.EventDispatcher
import app.command.DelayCommand
import app.command.EndEvent
import time.Clock

class HumanInteractionDog(val human: Human) : AbstractDog(), EventDispatcher.EventListener {
    private var interactionTarget: ScriptSpineActor? = null
    private var interactionResult = 0

    private fun startWaitActivity() {
        enqueueCommand(DelayCommand(random.nextInt(10, 20) * 1000))
    }

    private fun requestInteraction(): Boolean {
        // Cleared first so an earlier response cannot count. Because it is read right after
        // dispatch, only a response delivered during the dispatch call starts a petting.
        interactionResult = 0
        eventDispatcher.dispatch(EventDispatcher.Event("interaction_request", this, flags))
        if (interactionResult == 1) {
            currentAction = PettingActivity(this, checkNotNull(interactionTarget), human)
        }
        return currentAction != null
    }

    override fun onAIExtracted() {
        startWaitActivity()
    }

    override fun onResetHook() {
        // Getting up takes priority over asking again, and the script ends through EndEvent after
        // the two pose changes.
        if (elapsedTime >= 30f) {
            addPlayAnimation("pose_change/lie_to_sit")
            addPlayAnimation("pose_change/sit_to_stand")
            enqueueCommand(EndEvent())
            return
        }
        if (requestInteraction()) {
            return
        }
        startWaitActivity()
    }

    override fun onEvent(event: EventDispatcher.Event) {
        landscapeContext.getRenderer().threadController.check()

        if (event.type == "interaction_response") {
            interactionResult = event.code
            interactionTarget = event.target
        }
    }

    override fun onBeforeFinish() {
        dog.setIdleTime(Clock.now())
    }

    override fun onActivate() {
        // Paired with onDeactivate so the listener is removed whenever the script is disabled.
        eventDispatcher.addListener("interaction_response", this)
    }

    override fun onDeactivate() {
        eventDispatcher.removeListener(this)
    }

    override fun onStart() {
        addPlayAnimation("pose_change/stand_to_sit")
        addPlayAnimation("pose_change/sit_to_lie")
        enqueueDelay((random.nextInt(0, 5) * 1000).toLong())
    }

    companion object
}
