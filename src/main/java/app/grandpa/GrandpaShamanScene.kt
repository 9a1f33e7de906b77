/*
 * Runs a grandpa scene where he goes to a spot between two navigation nodes, plays a shaman ritual
 * with a drum actor attached, and then leaves. initialize loads the drum actor, named "buben",
 * into the landscape. onEnter queues the approach and the ritual animations, attaches that drum,
 * and registers a "rain" listener. onResetHook queues the normal finish and exit. Rain during a
 * ritual animation clears the queue, replaces it with a joyful finish and exit, and sets heat to
 * 0.5.
 */
package app.grandpa

import app.command.AnimationStart
import app.command.DelayCommand
import app.command.EndEvent
import app.command.MoveTask
import app.command.PlayAnimationCommand
import app.event.EventDispatcher
import math.Vector2
import app.spine.actor.SpineLandscapeActor

class GrandpaShamanScene : GrandpaBase("grandpa_shaman"), EventDispatcher.EventListener {
    override fun initialize() {
        super.initialize()
        val actor = SpineLandscapeActor(this.landscape)
        actor.setVisible(false)
        actor.setName("buben")
        actor.setAssetName("grandpa")
        actor.setAtlasName("grandpa")
        actor.setTextureNames(arrayOf("buben.skel"))
        actor.setInitialAnimation("animation")
        actor.setScale(1.0f)
        // Once loaded, the drum is added to the landscape unless it is already gone
        actor.loadThen { _ ->
            val context = this.landscapeContext
            if (!context.isDisposed) {
                context.getContainer().addChild(actor)
            }
        }
    }

    override fun onResetHook() {
        enqueueCommand(PlayAnimationCommand("schaman/finish"))
        enqueueCommand(AnimationStart(2))
        enqueueCommand(DelayCommand())
        enqueueCommand(createExitTask())
        enqueueCommand(EndEvent())
    }

    /**
     * Shared by the rotation override and by the rain guard, which both test membership in this
     * list.
     */
    private val animations: kotlin.Array<kotlin.String> = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")
    override fun getRotationAnimation(walkAnim: kotlin.String, isRotation: kotlin.Boolean): kotlin.String? {
        // For ritual animations the base rotation is bypassed: the result is "rotation/0" when
        // isRotation is set, and otherwise null.
        if (this.animations.contains(walkAnim)) {
            return if (isRotation) {
                "rotation/0"
            } else null
        }
        return super.getRotationAnimation(walkAnim, isRotation)
    }

    override fun onDispose() {
        super.onDispose()
        this.eventDispatcher.removeListener(this)
    }

    override fun onEvent(event: EventDispatcher.Event) {
        onRain(event)
    }

    override fun onEnter() {
        // Picks one pair at random. The key is the node the offset is measured from and the value
        // is the target node, so the pair is either 2→0 or 3→1.
        val entry = mapOf(2 to 0, 3 to 1).entries.random()
        // Gives a factor in [0.4, 0.6), so he stops somewhere near the middle between the two
        // nodes.
        val factor = (random.nextFloat() * 0.2f) + 0.4f
        // Offset is (value node − key node) × factor, and only its x is used. For example, a value
        // node at x=100, a key node at x=300 and a factor of 0.5 give offset.x = -100.
        val offset = navigation.getNode(entry.value).getPosition().sub(navigation.getNode(entry.key).getPosition()).scale(factor)
        // With flag 1 set, he is spawned at the offset spot and does not walk there.
        if (hasFlag(1)) {
            this.spawn(entry.value, offset.x)
        } else {
            this.prepareWalk()
            if (this.grandpaState.shouldStretch() && !this.grandpa.hasAttachment()) {
                enqueueCommand(StretchAction())
            }
            // When the target is node 1, he first moves to node 3 before the offset move.
            if (entry.value == 1) {
                enqueueCommand(MoveTask(3, MoveTask.MoveMode.MOVE))
            }
            val moveTask = MoveTask(entry.value, MoveTask.MoveMode.MOVE_OFFSET)
            moveTask.setOffset(offset.x)
            enqueueCommand(moveTask)
        }
        enqueueCommand(PlayAnimationCommand("schaman/start"))
        enqueueCommand(PlayAnimationCommand("schaman/idle"))
        enqueueCommand(PlayAnimationCommand("schaman/dance"))
        // Half the time an extra idle is added after the dance.
        if (this.random.nextBoolean()) {
            enqueueCommand(PlayAnimationCommand("schaman/idle"))
        }
        this.grandpa.setAttachmentsEnabled(true)
        // Attaches by the name given to the drum actor in initialize.
        this.grandpa.attachActor(1, 0, "buben", null, 0.0f, 1.0f, Vector2(0.0f, -25.0f))
        super.onEnter()
        // Registered after the base enter so rain only reaches a scene that has entered; onDispose
        // removes it again.
        this.eventDispatcher.addListener("rain", this)
    }

    fun onRain(event: EventDispatcher.Event) {
        if (event.type == "rain") {
            // Rain only ends the ritual while one of its animations is playing
            if (!this.animations.contains(this.skeletonActor.trackNames[0])) {
                return
            }
            // Clearing drops the rest of the queued ritual, so the finish plays next.
            this.scriptController.clear()
            enqueueCommand(PlayAnimationCommand("schaman/finish"))
            enqueueCommand(PlayAnimationCommand("joy/joy_jump"))
            enqueueCommand(AnimationStart(2))
            enqueueCommand(DelayCommand())
            enqueueCommand(createExitTask())
            enqueueCommand(EndEvent())
            this.grandpaState.setHeatLevel(0.5f)
        }
    }

    companion object
}
