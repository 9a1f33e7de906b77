/*
 * Runs a short chase in which grandpa runs along one of two landscape pig routes while the pig is
 * drawn a fixed distance ahead of him. onEnter sets the path and places him just off one screen
 * edge, on a side chosen at random. It then queues the start of the run. Each frame, onUpdate
 * moves the pig with him and plays oinks at random intervals. chooseActivity queues nothing but
 * EndEvent.
 */
package app.grandpa

import math.Vector2
import util.DirectionUtils
import app.command.AnimationEvent
import app.command.AnimationStart
import app.command.EndEvent
import util.RandomIndexPicker
import kotlin.random.Random

class GrandpaPigPursuitScene : GrandpaBase("grandpa_pig_pursuit") {

    private var nextOinkTime = 0f

    // Route the chase follows, picked once at random
    private val route: List<Int> by lazy {
        // Resolved on the first read in onEnter and fixed afterwards; nextBoolean gives each route
        // even odds.
        val usePrimary = random.nextBoolean()
        if (usePrimary) landscapeContext.pigRouteA else landscapeContext.pigRouteB
    }

    private val oinkPicker = RandomIndexPicker(2)

    private val pig
        get() = landscapeContext.pig

    override fun chooseActivity() {
        enqueueCommand(EndEvent())
    }

    override fun initialize() {
        super.initialize()
        pig.whenLoaded { _ ->
            pig.spineObject.setAnimation(0, "run", true)
        }
    }

    override fun onDispose() {
        pig.setVisible(false)
    }

    override fun onEnter() {
        setPath(navigation.subset(route))
        offset.values[1] = -30.0f
        snapToPath()
        enqueueCommand(AnimationEvent("run"))
        // side is -1 or 1. For 1 he is placed at the screen's left edge (x 0) and then moved 240
        // further left. For -1 he goes to the right edge and then 240 right. He faces by that
        // sign.
        val side = random.nextInt(2) * 2 - 1
        // Start at the screen edge on the side the chase comes from
        val edge = Vector2(if (side > 0) 0.0f else landscape.stage.camera.width, 0.0f)
        for (i in 0 until 5) {
            val ground = landscape.projectToGround(actor.getWorldPositionXZ())
            actor.setWorldZ(ground.values[1] + offset.values[1])
            actor.setScreenX(container.globalToLocal(edge).values[0])
        }
        actor.setWorldX(actor.getWorldX() - side * 240.0f)
        actorDirection = DirectionUtils.fromSign(side)
        // AnimationStart gets the route's last entry for side 1 and its first for side -1.
        enqueueCommand(AnimationStart(if (side > 0) route.last() else route.first()))
    }

    override fun onUpdate(delta: Long) {
        super.onUpdate(delta)
        if (elapsedTime > nextOinkTime) {
            // RandomIndexPicker picks one of pig1..pig5, then the next oink is 1 to 3 seconds
            // later.
            val index = oinkPicker.next(5) + 1
            soundPlayer.loadVillageSound("pig$index.ogg")
            nextOinkTime = elapsedTime + Random.nextInt(1, 4)
        }
        pig.setVisible(true)
        pig.setDirection(actor.getDirection())
        pig.setWorldPosition(actor.getWorldPosition())
        // Keep the pig running ahead of grandpa
        if (actorDirection == DirectionUtils.RIGHT) {
            pig.setWorldX(pig.getWorldX() + 200.0f)
        } else {
            pig.setWorldX(pig.getWorldX() - 200.0f)
        }
    }

    companion object
}
