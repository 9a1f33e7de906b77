package controller

import app.landscape.LandscapeView
import app.scene.HouseLandscape
import app.spine.actor.SpineLandscapeActor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * The house door: puts the preloaded door spine into the life container beside node 2 and plays
 * its open/close animations, which the home-in/home-out scenes pair with the actors' entries.
 */
class DoorController(private val doorSpine: SpineObject, view: LandscapeView) {
    val actor = SpineLandscapeActor(view, doorSpine)
    private var attached = true

    init {
        val life = (view.getLandscape() as HouseLandscape).life
        // The door opening is 100 units left of node 2, where the door scenes place their actors.
        val spot = life.navigation.getNode(2).getPosition()
        actor.name = "door_spn"
        actor.setInitialAnimation("idle")
        actor.zOrderUpdateEnabled = true
        actor.scale = 0.78124994f
        // Node positions are (x, depth). The door sits 100 units left in x, and the node's y
        // becomes worldZ.
        actor.worldX = spot.x - 100f
        actor.worldY = 0f
        actor.worldZ = spot.y
        actor.updateBounds()
        life.getContainer().addChild(actor)
        // The spine plays from the idle loop, so door scenes start from idle.
        doorSpine.playing = true
        doorSpine.state.setAnimation(0, "idle", true)
    }

    fun hasAnimation(name: String) = doorSpine.state.hasAnimation(name)

    /** Starts [name] at once on track 0; null when the door is detached or has no such animation. */
    fun animate(name: String, timeScale: Float): SpineTrackEntry? {
        if (!attached || !hasAnimation(name)) return null
        // setAnimation cuts off whatever track 0 plays now, without waiting for it to end.
        val entry = doorSpine.state.setAnimation(0, name, false)
        entry.timeScale = timeScale
        return entry
    }

    /** Queues [name] after the current door animation, so a scene's door move settles back to idle. */
    fun play(name: String, timeScale: Float, loop: Boolean = false): SpineTrackEntry? {
        if (!attached || !hasAnimation(name)) return null
        // Unlike animate, the clip waits behind the current track 0 entry instead of cutting it
        // off.
        val entry = doorSpine.state.addAnimation(0, name, loop)
        entry.timeScale = timeScale
        return entry
    }

    /** Stops the door where it is; later calls are ignored until a new controller is built. */
    fun detach() {
        // Cleared first, so animate and play do nothing from now on.
        attached = false
        // Spine's setEmptyAnimations with a mix of 0 empties every track at once.
        doorSpine.state.setEmptyAnimations(0f)
    }
}
