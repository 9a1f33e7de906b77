package tractor

import app.command.MoveTask
import app.event.EventDispatcher
import app.scene.ScriptSpineActor
import math.Vector2
import util.DirectionUtils
import kotlin.random.Random

/**
 * One drive of the tractor along the road, from off screen on one side to off screen on the other
 * (with flag 1 from the left). [setup] runs when the script starts, else it just drives past;
 * setupRide() makes it stop in front of the house for a while. Grandpa's bench scene watches the
 * tractor through the "appear" and "disappear" events.
 */
class TractorScript(private val setup: ((TractorScript) -> Unit)? = null) : ScriptSpineActor("tractor") {
    private var stop = false

    override fun onStart() {
        // invoke returns Unit, never null, so drive() runs only when there is no setup. A setup
        // must start the drive itself, for example through setupRide().
        setup?.invoke(this) ?: drive()
    }

    fun setupRide() {
        stop = true
        drive()
    }

    private fun drive() {
        // Flag 1 always heads right, so the tractor comes in from the left edge.
        val dir = if (hasFlag(1) || Random.nextBoolean()) DirectionUtils.RIGHT else DirectionUtils.LEFT
        // The tractor moves at the actor's walkSpeed.
        speed = skeletonActor.walkSpeed
        skeletonActor.setBaseAnimation("drive")
        actorDirection = dir
        actor.worldZ = ROAD_Z
        actor.worldX = skeletonActor.getOffViewportWorldX(DirectionUtils.opposite(dir))
        actor.isVisible = true
        addPlayAnimation("drive/start")
        if (stop) {
            // A ride stops at the house node's x, plays 3 to 5 idle clips, then drives on.
            driveTo(navigation.getNode(HOUSE_NODE).getPosition().x)
            addPlayAnimation("drive/stop")
            repeat(Random.nextInt(3, 6)) { addPlayAnimation("idle") }
            addPlayAnimation("drive/start")
        }
        driveTo(skeletonActor.getOffViewportWorldX(dir))
    }

    private fun driveTo(x: Float) {
        enqueueCommand(MoveTask(HOUSE_NODE).apply { setTarget(Vector2(x, ROAD_Z)) })
    }

    override fun onResetHook() = onFinish()

    override fun doFinish() {
        // On finish it is hidden and "disappear" is dispatched.
        actor.isVisible = false
        eventDispatcher.dispatch(EventDispatcher.Event("disappear", this))
        super.doFinish()
    }

    companion object {
        const val ROAD_Z = 740f
        const val HOUSE_NODE = 0
    }
}
