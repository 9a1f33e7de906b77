package app.grandma

import app.command.AnimationStart
import app.command.MoveTask
import app.event.EventDispatcher
import grandma.GrandmaScript
import math.Vector2
import util.DirectionUtils

/**
 * Grandma milks the cow: she goes to it (with flag 1 she is put beside it at once), the cow stands
 * still while she milks [rounds] times, then (unless flag 2) she pours the milk into the cat's bowl
 * by the house. The action name is the clip folder ("milk" unless set).
 */
class InstantMilkScript(private val rounds: Int = 2) : GrandmaScript("milk") {
    private var actionName = "milk"
    private var holdsCow = false

    fun setActionName(name: String) {
        actionName = name
    }

    override fun onStart() {
        super.onStart()
        if (!hasFlag(1)) comeOut()
        // The cow is stopped and its place read when her turn comes: the cow may not have been
        // loaded before, and a cow still walking would not be where she goes.
        enqueueCallback {
            holdCow()
            val spot = cowSide()
            if (hasFlag(1)) {
                actor.isVisible = true
                moveToPosition(spot)
            } else {
                // She walks to the node nearest the cow's side, then straight to the point itself.
                enqueueCommand(AnimationStart(navigation.findNearest(spot)))
                enqueueCommand(MoveTask(0).apply { setTarget(spot) })
            }
            milk()
        }
    }

    /**
     * 90 units left of the cow and 1 unit lower in z.
     */
    private fun cowSide() = landscapeContext.cow.let { Vector2(it.worldX - 90f, it.worldZ - 1f) }

    /** The cow stands still in its idle clip until she is done. */
    private fun holdCow() {
        val cow = landscapeContext.cow
        // Set before the cow is stopped, so releaseCow knows there is a cow to resume.
        holdsCow = true
        cow.stopScript()
        cow.setActivity(actionName)
        cow.spineObject.setAnimation(0, "pasture/idle", true)
    }

    private fun milk() {
        // She faces right, toward the cow 90 units to her right.
        enqueueCallback { actorDirection = DirectionUtils.RIGHT }
        addPlayAnimation("$actionName/start")
        repeat(rounds) { addPlayAnimation("$actionName/default") }
        addPlayAnimation("$actionName/end")
        // The cow is freed as soon as the milking ends, before any pouring.
        enqueueCallback { releaseCow() }
        if (!hasFlag(2)) {
            enqueueCommand(AnimationStart(BOWL_NODE))
            addPlayAnimation("$actionName/pour")
            enqueueCallback {
                landscapeContext.milkBowlState.fill()
                // Persistent, so "milk_bowl" stays set as a flag until it is cancelled.
                eventDispatcher.dispatch(EventDispatcher.Event("milk_bowl", this, 0, true))
            }
        }
    }

    private fun releaseCow() {
        // This runs from the queue and again from doFinish; the flag makes the second call do
        // nothing. A finish before holdCow resumes no cow.
        if (!holdsCow) return
        holdsCow = false
        landscapeContext.cow.resumeLife()
    }

    override fun doFinish() {
        releaseCow()
        super.doFinish()
    }

    companion object {
        /** The cat's bowl stands by the house door. */
        const val BOWL_NODE = 2
    }
}
