// Call forms the scene files use on scripts and walk targets, forwarded to the kept members.
package app.dog

import app.actor.VillageActor
import app.scene.ScriptSpineActor
import app.scene.WalkTarget
import rs.core.task.AsyncTask
import rs.lib.mp.gl.actor.Actor

fun ScriptSpineActor.playAnimation(name: String) = addPlayAnimation(name)
fun ScriptSpineActor.playAnim(name: String) = addPlayAnimation(name)
fun ScriptSpineActor.playAnimOnce(name: String) = addPlayAnimation(name)
fun ScriptSpineActor.queueAnimation(name: String) = addPlayAnimation(name)

/** Queues a looping clip (the opening loop of a scene). */
fun ScriptSpineActor.startAnimation(name: String) = addPlayAnimation(name, true)
fun ScriptSpineActor.startTask(task: AsyncTask) = add(task)
fun ScriptSpineActor.runAction(task: AsyncTask) = add(task)
fun ScriptSpineActor.enqueueAction(task: AsyncTask) = add(task)
fun ScriptSpineActor.getSkeletonActor() = skeletonActor
fun ScriptSpineActor.getVisitedStates() = visitedStates
fun ScriptSpineActor.getScriptController() = scriptController

fun WalkTarget.setPinned(value: Boolean) {
    pinned = value
}

fun WalkTarget.setEnabled(value: Boolean) {
    enabled = value
}

fun WalkTarget.setDirection(value: Int) {
    direction = value
}

fun WalkTarget.getDirection() = direction

fun WalkTarget.setNodeId(value: Int) {
    nodeId = value
}

fun WalkTarget.setSurfaceOffset(value: Int) = setNodeId(value)

fun WalkTarget.setOffsetX(value: Float) {
    offsetX = value
}

fun WalkTarget.setShiftX(value: Float) = setOffsetX(value)

fun ScriptSpineActor.getActor() = actor

/** Ends the actor's activity, whichever kind of village actor it is. */
fun Actor.finishActivity() = (this as VillageActor).finishActivity()
