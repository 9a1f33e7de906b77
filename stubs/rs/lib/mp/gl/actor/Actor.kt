// Stand-in for the engine library's actors and actor scripts (rs.lib.mp.gl.actor).
package rs.lib.mp.gl.actor

import math.Vector2
import math.Vector3
import rs.core.event.Signal
import rs.core.task.AsyncTask
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

class Actor2dEvent(val actor: Actor, val type: String)

open class ActorScript(actor: Actor?) : AsyncTask() {
    private var owner: Actor? = actor
    var actor: Actor
        get() = owner ?: error("script $this has no actor")
        set(v) { owner = v }
    var isInterrupted = false
        private set

    open fun interrupt() {
        isInterrupted = true
    }

    override fun startChild(child: AsyncTask) {
        if (child is ActorScript && child.owner == null) child.owner = owner
        super.startChild(child)
    }
}

open class Actor(content: DisplayObject? = null) : Container() {
    var content: DisplayObject = content ?: DisplayObject()
        set(v) {
            field = v
            if (v.parent != this) addChild(v)
        }
    @get:JvmName("worldXP") @set:JvmName("worldXP")
    var worldX = 0f
    @get:JvmName("worldYP") @set:JvmName("worldYP")
    var worldY = 0f
    @get:JvmName("worldZP") @set:JvmName("worldZP")
    var worldZ = 0f
    @get:JvmName("directionP") @set:JvmName("directionP")
    var direction = 2
        set(v) {
            if (field == v) return
            field = v
            onDirectionChange.dispatch(v)
        }
    val onDirectionChange = Signal<Int>()
    val onExit = Signal<Actor2dEvent>()
    var isZOrderUpdateEnabled = false
    @set:JvmName("zOrderUpdateEnabledP")
    var zOrderUpdateEnabled by ::isZOrderUpdateEnabled
    var coordinateSpace = 0
    @get:JvmName("currentScriptP")
    var currentScript: ActorScript? = null
        private set
    private var scriptRunning = false
    private var autoStart = true
    private var stopped = false

    init {
        addChild(this.content)
    }

    fun getWorldX() = worldX
    fun setWorldX(v: Float) { worldX = v }
    fun getWorldY() = worldY
    fun setWorldY(v: Float) { worldY = v }
    fun getWorldZ() = worldZ
    fun setWorldZ(v: Float) { worldZ = v }
    fun getDirection() = direction
    fun setDirection(v: Int) { direction = v }
    fun getWorldPositionXZ() = worldPositionXZ
    fun getWorldPosition() = Vector3(worldX, worldY, worldZ)
    fun setWorldPosition(p: Vector3) {
        worldX = p.data[0]
        worldY = p.data[1]
        worldZ = p.data[2]
    }
    fun setWorldPositionXZ(p: Vector2) {
        worldX = p.data[0]
        worldZ = p.data[1]
    }

    @get:JvmName("worldPositionXZG") @set:JvmName("worldPositionXZP")
    var worldPositionXZ: Vector2
        get() = Vector2(worldX, worldZ)
        set(v) = setWorldPositionXZ(v)
    open val screenScale: Float get() = scale
    @set:JvmName("screenXP")
    var screenX: Float
        get() = worldX * screenScale
        set(v) { worldX = v / screenScale }
    open val screenY: Float get() = worldY * screenScale
    fun setScreenX(v: Float) { screenX = v }

    fun requireParent(): Container = checkNotNull(parent) { "actor $name has no parent" }

    /** The script the actor runs now: the innermost running script its current one has started. */
    fun getCurrentScript(): ActorScript? {
        var s = currentScript ?: return null
        while (true) s = s.children.lastOrNull { it is ActorScript && it.isRunning } as ActorScript? ?: return s
    }
    @JvmName("currentScriptFn")
    fun getScript() = currentScript
    fun setScriptRunning(b: Boolean) { scriptRunning = b }
    fun setAutoStart(b: Boolean) { autoStart = b }
    fun isStopped() = stopped

    /** Stops the actor without cancelling its script: the script may end once what it runs now has ended. */
    fun stop() {
        stopped = true
    }

    open fun runScript(script: ActorScript, onFinish: ((ActorScript) -> Unit)? = null) {
        currentScript?.takeIf { !it.isFinished }?.cancel()
        currentScript = script
        script.actor = this
        stopped = false
        scriptRunning = true
        script.onFinishSignal.add {
            if (currentScript == script) {
                currentScript = null
                scriptRunning = false
            }
            doScriptFinish(script)
            onFinish?.invoke(script)
        }
        if (autoStart) script.start()
    }

    open fun stopScript() {
        stopped = true
        currentScript?.takeIf { !it.isFinished }?.cancel()
    }

    protected open fun doScriptFinish(script: AsyncTask) {}

    open fun tick(delta: Long) {
        if (isDisposed) return
        currentScript?.let { if (!it.isStarted) it.start() else it.tick(delta) }
    }

    override fun dispose() {
        if (isDisposed) return
        stopScript()
        super.dispose()
    }
}

object ActorValidator {
    fun validate(container: Container) {
        for (c in container.children) {
            check(!c.isDisposed) { "disposed actor ${c.name} left in ${container.name}" }
            if (c is Container && c !is Actor) validate(c)
        }
    }
}
