package app.grandpa

import app.scene.ScriptSpineActor
import app.spine.actor.SpineLandscapeActor
import model.GrandpaAnimations
import care.GrandpaNeeds
import app.command.ActionTask
import app.command.AnimationStart
import app.command.DelayCommand
import app.command.EndEvent
import app.navigation.Navigation
import villager.HouseTransition

/**
 * Common setup for grandpa scripts: no inertia, turns at 0.6 speed, and shared transitions and
 * umbrella tasks.
 */
abstract class GrandpaBase(id: String) : ScriptSpineActor(id) {
    private var rotationTimeScale = 1f
    private var baseScale = 1f
    private var scaleVariance = 0f
    private var startDelay = 0
    private var headTime = 0f

    init {
        motion.inertiaMode = (SpineLandscapeActor.InertiaMode.NO_INERTIA)
        setRotationTimeScale(0.6f)
    }

    private fun partner() = landscapeContext.partnerActor

    private fun follower() = landscapeContext.followerActor

    override fun getTransitionAnims(cur: String, next: String): Array<String>? {
        // Coming out of water or idle into walking goes through "walk/start"; any other next
        // animation gets no intermediate step.
        return if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") return arrayOf("walk/start")
            null
        } else if (Grandpa.idleAnimations.contains(cur)) {
            if (next == "walk/0") return arrayOf("walk/start")
            null
        } else {
            super.getTransitionAnims(cur, next)
        }
    }

    override fun onStart() {
        super.onStart()
        // Silences the follower and partner actions for the life of this script.
        follower()?.setOnAction { _ -> }
        partner()?.setOnAction { _ -> }
    }

    override fun getMoveAnimations(): Set<String> {
        return super.getMoveAnimations() + Grandpa.idleAnimations + setOf(
            "run/run",
            "umbrella/start_left",
            "umbrella/end_left",
            "joy/joy_jump",
            "stretch"
        )
    }

    override fun onFinish() {
        super.onFinish()
        // On finish the follower is hidden and any umbrella attachment dropped, whichever task ran
        // last.
        follower()?.setVisible(false)
        attachments().remove(
            "umbrella"
        )
    }

    override fun canPlayHeadAnimation(baseAnim: String): Boolean {
        // No head animation over any "home" base animation.
        return if (baseAnim.startsWith("home")) {
            false
        } else super.canPlayHeadAnimation(baseAnim)
    }

    override fun getTransitionDuration(
        cur: String,
        next: String
    ): Float {
        // Closing the umbrella starts with no blend.
        return if (next == "umbrella/end_left") 0.0f else getTransitionTime(
            cur,
            next
        )
    }

    /**
     * Throws ClassCastException if the actor is not a Grandpa.
     */
    val grandpa: Grandpa
        get() = skeletonActor as Grandpa

    protected val grandpaState: GrandpaNeeds
        protected get() = grandpa.needs

    protected fun playUmbrellaAnimation() {
        loadSkeleton(
            "umbrella",
            "animation",
            1.0f
        )
    }

    /** Time scale of his turns on the spot (rotation clips). */
    fun setRotationTimeScale(scale: Float) {
        rotationTimeScale = scale
    }

    /** Time scale of the scene's own clips, varied at random by up to +-variance. */
    fun setBaseScale(scale: Float) {
        baseScale = scale
    }

    fun setScaleVariance(variance: Float) {
        scaleVariance = variance
    }

    /** The scene starts after this many ms, with him still in the house. */
    fun setStartDelay(ms: Int) {
        startDelay = ms
    }

    /** Time scale of a clip: his turns, the scene's own clips (varied), or the walk's. */
    override fun getAnimationTimeScale(track: Int, name: String): Float = when {
        name.startsWith("rotation/") -> rotationTimeScale
        track != 0 || name.startsWith("walk/") || name.startsWith("run/") -> super.getAnimationTimeScale(track, name)
        else -> baseScale * (1f + scaleVariance * (random.nextFloat() * 2f - 1f))
    }

    fun attachments() = grandpa.attachments

    override fun doStart() {
        super.doStart()
        initialize()
        if (startDelay > 0) enqueueDelay(startDelay.toLong())
        onEnter()
        subscribeInteractions()
        buildScript()
    }

    override fun doFinish() {
        onDispose()
        unregisterEvents()
        super.doFinish()
    }

    // A scene's start and finish hooks, each called once, in the order of doStart and doFinish above.
    /** Before the start delay. */
    protected open fun initialize() {
    }

    protected open fun subscribeInteractions() {
    }

    protected open fun unregisterEvents() {
    }

    /** Blend time between two clips, the umbrella rule aside; by default the script base's. */
    open fun getTransitionTime(cur: String, next: String) = super.getTransitionDuration(cur, next)

    /** May an outside clip cut in while [animName] plays. */
    protected open fun canInterrupt(animName: String) = true

    protected open fun shouldSkipBaseAnim(baseAnim: String) = false

    /**
     * The last start hook. A scene that finds him in the house brings him out: with flag 1 he is
     * at the scene's spot already, in sight; else he first comes out of the door, after the start
     * delay, unless the scene has queued that itself.
     */
    protected open fun buildScript() {
        if (skeletonActor.isVisible || scriptController.hasCommand { it is HouseTransition.HomeOutState }) return
        if (hasFlag(1)) skeletonActor.isVisible = true
        else scriptController.insertCommands(if (startDelay > 0) 1 else 0, listOf(homeOut()))
    }

    protected open fun onDispose() {
    }

    /** Per-frame hook of a scene (ms since the last frame). */
    protected open fun onUpdate(delta: Long) {
    }

    /** He stands at the navigation node already, outside. */
    protected fun placeAtPoint(node: Int) {
        spawn(node)
        skeletonActor.isVisible = true
    }

    /** Places him and queues the start of the scene; a scene queues its part, then calls super. */
    protected open fun onEnter() {
    }

    /** He comes out of the house door, unless he is outside already. */
    protected open fun prepareWalk() {
        if (skeletonActor.isVisible) return
        enqueueCommand(homeOut())
    }

    private fun homeOut() = HouseTransition.HomeOutState().setAnimations(getHomeOutAnimation(1))

    open fun getHomeOutAnimation(index: Int) = grandpa.getHomeOutAnimation(index)

    /** The last state of a scene: he enters the house. */
    protected fun createExitTask() = grandpa.createHomeInState()

    // The queue ran dry: the scene queues what comes next.
    override fun onResetHook() = chooseActivity()

    /** By default the scene is over when the queue runs dry: he walks to the door and goes in. */
    protected open fun chooseActivity() {
        enqueueCommand(AnimationStart(HouseTransition.DOOR_NODE))
        enqueueCommand(DelayCommand())
        enqueueCommand(createExitTask())
        enqueueCommand(EndEvent())
    }

    /** A rotation clip to turn with out of a scene clip; null turns with the walk's own turn. */
    protected open fun getRotationAnimation(walkAnim: String, isRotation: Boolean): String? = null

    private var path: List<Navigation.Node> = emptyList()

    /** A path of navigation nodes for the scene to keep him on. */
    protected fun setPath(nodes: List<Navigation.Node>) {
        path = nodes
    }

    /** Moves him to the point of the path nearest to where he stands. */
    protected fun snapToPath() {
        val p = worldPos
        var best: math.Vector2? = null
        for (i in 0 until path.size - 1) {
            val a = path[i].getPosition()
            val ab = path[i + 1].getPosition().sub(a)
            val len2 = ab.x * ab.x + ab.y * ab.y
            val t = if (len2 > 0f) (((p.x - a.x) * ab.x + (p.y - a.y) * ab.y) / len2).coerceIn(0f, 1f) else 0f
            val q = a.add(ab.scale(t))
            if (best == null || q.sub(p).length < best.sub(p).length) best = q
        }
        best?.let { moveToPosition(it.add(offset)) }
    }

    override fun getTurnAnimations(cur: String, next: String): Array<String>? =
        getRotationAnimation(cur, true)?.let { arrayOf(it) } ?: super.getTurnAnimations(cur, next)

    /** Seconds until the next head clip after [headAnim]. */
    open fun getHeadAnimationDelay(headAnim: String): Float {
        return 3f + random.nextFloat() * 5f
    }

    /** Stops him and empties his tracks. */
    protected fun resetState() {
        motion.stop()
        task.stop()
    }

    /** Moves what he holds with him, and now and then turns his head (track 1) where allowed. */
    override fun doTick(delta: Long) {
        super.doTick(delta)
        onUpdate(delta)
        attachments().update(delta)
        headTime -= delta / 1000f
        val base = spineObject.getState().getCurrent(0)?.getAnimationName() ?: return
        if (headTime > 0f || !skeletonActor.isVisible || !canPlayHeadAnimation(base)) return
        if (shouldSkipBaseAnim(base) || !canInterrupt(base)) return
        val head = (GrandpaAnimations.headTurnAnimations() + "head").random(random)
        task.setAnimation(1, head, false)
        headTime = getHeadAnimationDelay(head)
    }

    companion object {
        val frontSlots = arrayOf("arm_front", "hand_front", "sleeve_front")

        val headAnims: Array<String> = arrayOf(
            "head_3_2",
            "head_face",
            "head_face_back",
            "head_profil",
            "man_0006_ear",
            "man_0006_face",
            "man_0007_hare",
            "man_0008_head_shadow",
            "man_0009_head_back"
        )

        val nakedAnims: Array<String> = arrayOf(
            "naked_flowers",
            "naked_gray",
            "naked_strip"
        )
    }

    inner class UmbrellaOpenAction : ActionTask() {
        override fun getName() = "umbrellaOpen"

        override fun update(globalTime: Float) {
            // The umbrella is attached once the opening animation is over
            updateAnimation(0, globalTime) {
                attachments().attach(
                    0,
                    0,
                    "umbrella",
                    null,
                    0.0f,
                    0.93f
                )
            }
        }

        override fun start() {
            skeletonActor.setVisible(true)
            task.setAnimation(
                0,
                "umbrella/start_left",
                false,
                false
            )
        }
    }

    inner class UmbrellaCloseAction : ActionTask() {
        override fun getName() = "umbrellaClose"

        override fun update(globalTime: Float) {
            updateAnimation(0, globalTime)
        }

        override fun start() {
            skeletonActor.setVisible(true)
            // Detached before the closing animation so it is not shown twice.
            attachments().remove("umbrella")
            task.setAnimation(
                0,
                "umbrella/end_left",
                false,
                false
            )
        }
    }

    /** He puts away what he holds and stretches before work. */
    inner class PrepareTask : ActionTask() {
        override fun getName() = "prepare"

        override fun onStart() {
            attachments().setEnabled(false)
            task.setAnimation(0, "stretch", false)
        }

        override fun onFinish() {
            attachments().setEnabled(true)
        }
    }

    inner class StretchAction : ActionTask() {
        override fun getName() = "stretch"

        override fun update(globalTime: Float) {
            updateAnimation(0, globalTime)
        }

        override fun start() {
            skeletonActor.setVisible(true)
            task.setAnimation(
                0,
                "stretch",
                false,
                false
            )
        }
    }
}
