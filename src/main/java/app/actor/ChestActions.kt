package app.actor

import app.spine.actor.SpineLandscapeActor
import math.Vector2
import rs.lib.mp.gl.actor.Actor
import util.NameHash
import util.DirectionUtils

/**
 * What grandpa holds and where he looks. A held prop is a loaded actor of the same name in his
 * container; it follows him at an offset (mirrored with his direction) while holding is enabled.
 * The look target is an actor he faces, for a while or until it is cleared.
 */
class ChestActions(private val owner: SpineLandscapeActor) {
    enum class Mode { RANDOM_FORWARD, TARGET }

    enum class Target { TARGET, RANDOM }

    private class Prop(val actor: SpineLandscapeActor, val offset: Vector2, val alpha: Float, val rotation: Float)

    private val props = LinkedHashMap<String, Prop>()
    private var enabled = true
    var mode = Mode.RANDOM_FORWARD
        private set
    var focusActor: Actor? = null
        private set
    private var focusLeft = 0L

    /**
     * Holds the prop [name]: [track] plays its clip "animation" in [skin] (if given); alpha below
     * 0 keeps the prop's own alpha.
     */
    fun attach(
        track: Int, slot: Int, name: String, skin: String?, mix: Float, alpha: Float,
        offset: Vector2 = Vector2(0f), scale: Vector2? = null, depth: Float = 0f, rotation: Float = 0f
    ) {
        val hash = NameHash.of(name)
        // Only a sibling in the same parent whose name hash matches can be held. Otherwise attach
        // does nothing.
        val actor = owner.parent?.children?.find { it.nameHash == hash } as? SpineLandscapeActor ?: return
        skin?.let { actor.spineObject.skeleton.setSkin(it) }
        // Always the looping clip "animation". The mix applies to switching into it.
        actor.spineObject.state.setAnimation(track, "animation", true).mixDuration = mix
        // Only scale.x is used, as a uniform scale.
        scale?.let { actor.scale = it.x }
        // The same name replaces the earlier prop. LinkedHashMap keeps the name's first position.
        props[name] = Prop(actor, offset, alpha, rotation)
        update()
    }

    fun remove(name: String) {
        // The prop is hidden, not detached, and update no longer moves it.
        props.remove(name)?.actor?.isVisible = false
    }

    fun hasAttachment() = props.isNotEmpty()

    fun isEmpty() = props.isEmpty()

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        update()
    }

    fun play(mode: Mode) {
        this.mode = mode
    }

    /** Looks at [actor] (TARGET, for [ms] if above 0) or around at random (RANDOM). */
    fun setTarget(target: Target, actor: Actor? = null, ms: Long = 0L) {
        focusActor = if (target == Target.TARGET) actor else null
        focusLeft = ms
        // TARGET with no actor falls back to RANDOM_FORWARD.
        mode = if (focusActor != null) Mode.TARGET else Mode.RANDOM_FORWARD
    }

    /** Moves the props with him and turns him to his look target; called every frame. */
    fun update(deltaMs: Long = 0L) {
        // Facing left mirrors the x offset and the rotation. For example, offset x 10 puts the
        // prop 10 units to his left.
        val sign = if (owner.direction == DirectionUtils.LEFT) -1f else 1f
        for (p in props.values) {
            p.actor.isVisible = enabled && owner.isVisible
            p.actor.worldX = owner.worldX + sign * p.offset.x
            p.actor.worldZ = owner.worldZ - 1f
            p.actor.worldY = owner.worldY + p.offset.y
            p.actor.direction = owner.direction
            p.actor.rotation = sign * p.rotation
            // A negative alpha leaves the prop's own alpha untouched.
            if (p.alpha >= 0f) p.actor.alpha = p.alpha
        }
        val focus = focusActor ?: return
        // Re-faces the target every frame while it is set. An equal x counts as right.
        owner.direction = if (focus.worldX < owner.worldX) DirectionUtils.LEFT else DirectionUtils.RIGHT
        // ms 0 means no time limit. For example, 1000 ms ticked at 16 ms a frame ends on the 63rd
        // frame. Calls with deltaMs 0 (attach, setEnabled) do not count down.
        if (focusLeft > 0L) {
            focusLeft -= deltaMs
            if (focusLeft <= 0L) setTarget(Target.RANDOM)
        }
    }
}
