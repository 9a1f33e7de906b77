// Call forms the dog files use on walk targets, scripts, events and directions, forwarded to the kept members.
package dog

import app.event.EventDispatcher
import app.scene.ScriptSpineActor
import app.scene.SpineAnimations
import app.scene.WalkTarget
import app.spine.actor.SpineLandscapeActor
import app.spine.actor.TrackOptions
import util.DirectionUtils

var WalkTarget.isPinned: Boolean
    get() = pinned
    set(value) {
        pinned = value
    }

var WalkTarget.isEnabled: Boolean
    get() = enabled
    set(value) {
        enabled = value
    }

/** The navigation node of the target. */
var WalkTarget.layer: Int
    get() = nodeId
    set(value) {
        nodeId = value
    }

/** Depth offset from the node. */
var WalkTarget.radius: Float
    get() = offsetZ
    set(value) {
        offsetZ = value
    }

fun WalkTarget.setOffsets(value: Array<Float>) {
    offsets = value
}

fun WalkTarget.setSlots(value: Array<WalkTarget.Slot>) {
    slots = value
}


/** The facing of an actor placed off the viewport's side [code] (1 left, 2 right): into the view. */
fun DirectionUtils.toDirection(code: Int) = opposite(code)

val EventDispatcher.Event.id: String
    get() = type

fun SpineAnimations.play(track: Int, options: TrackOptions) = setAnimation(track, options)
fun SpineAnimations.play(track: Int, name: String, loop: Boolean) = setAnimation(track, name, loop)

val ScriptSpineActor.approachTime: Float
    get() = getApproachTime()

fun ScriptSpineActor.getAnimationSpeed(track: Int, name: String) = getAnimationTimeScale(track, name)
fun SpineLandscapeActor.isLogEnabled() = isLoggingEnabled()
