package app.grandma

import app.command.AnimationStart
import app.event.EventDispatcher
import grandma.GrandmaScript
import math.Vector2
import util.DirectionUtils

/**
 * Grandma poses for grandpa's portrait. She walks to her spot and, once there, answers his
 * "interaction_request" with a yes; grandpa then pairs their scripts (MonaLisaActivity) and drives
 * her pose. [onPose] runs when she is ready. She gives up after waiting [variant] * 10 s.
 */
class MonaScript(private val variant: Int, private val onPose: () -> Unit) : GrandmaScript("mona"),
    EventDispatcher.EventListener {
    private var ready = false
    private var paired = false
    private var waited = 0L

    override fun onStart() {
        super.onStart()
        comeOut()
        enqueueCommand(AnimationStart(SPOT_NODE, Vector2(0f, 20f), true))
        enqueueCallback {
            actorDirection = DirectionUtils.LEFT
            ready = true
            // She listens only once she is in place, so a request before that gets no answer.
            eventDispatcher.addListener("interaction_request", this)
            onPose()
        }
    }

    override fun onEvent(event: EventDispatcher.Event) {
        val painter = event.target ?: return
        // Requests with no target, after pairing, or from herself are ignored, so she answers one
        // painter only.
        if (!ready || paired || painter.actor === actor) return
        paired = true
        eventDispatcher.dispatch(EventDispatcher.Event("interaction_response", this, 1))
    }

    // Until the painting has started and ended she keeps waiting in place.
    override fun onResetHook() {
        // She finishes if she never got in place, or was paired and no aiFunction drives her any
        // more. She also finishes after waiting more than variant * 10000 ms in 500 ms steps:
        // variant 2 gives up at 20500.
        if (!ready || paired && aiFunction == null || waited > variant * 10000L) return onFinish()
        addPlayAnimation(idleAnimationName)
        waited += WAIT_MS
        enqueueDelay(WAIT_MS)
    }

    override fun doFinish() {
        // Removed from every type, so no later request reaches a finished script.
        eventDispatcher.removeListener(this)
        super.doFinish()
    }

    companion object {
        const val SPOT_NODE = 13
        const val WAIT_MS = 500L
    }
}
