// Stand-in for the landscape engine's part tree (landscape.LandscapePart, landscape.LifePart).
package landscape

import rs.core.event.DeltaEvent
import rs.core.task.AsyncTask
import rs.core.task.CompositeTask
import rs.core.task.WaitTask
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.KeyEvent
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

open class LandscapePart(val name: String? = null) {
    private var id = name
    private var parentId: String? = null
    private var distance = 0f
    private var viewDistance = 0f
    private var static = false
    private var x = 0f
    private var y = 0f
    private var owner: LandscapeBase? = null
    var parent: LandscapePart? = null
        private set
    val parts = ArrayList<LandscapePart>()
    @set:JvmName("enabled")
    var enabled = true
    var isActive = false
    var isOverlay = false
    var scale = 1f
    var isLoaded = false
        private set
    @get:JvmName("container")
    val container = Container()
    val rootObject: DisplayObject get() = container
    val stage get() = getLandscape().getView()
    val landscapeContext get() = getLandscape().context

    fun setId(v: String?) { id = v }
    fun setParentId(v: String?) { parentId = v }
    fun setDistance(v: Float) { distance = v }
    fun setViewDistance(v: Float) { viewDistance = v }
    fun setEnabled(v: Boolean) { enabled = v }
    fun setStatic(v: Boolean) { static = v }
    fun setX(v: Float) { x = v; container.x = v }
    fun setY(v: Float) { y = v; container.y = v }
    fun getLandscape(): LandscapeBase = checkNotNull(owner) { "part $id is not in a landscape" }
    internal fun setOwner(landscape: LandscapeBase) { owner = landscape }

    fun addChild(p: LandscapePart) {
        p.parent = this
        parts.add(p)
        owner?.let { p.setOwner(it) }
        if (isLoaded) p.load()
    }

    fun addItem(p: LandscapePart) = addChild(p)

    fun forEachPart(f: (LandscapePart) -> Unit) {
        f(this)
        for (p in parts) p.forEachPart(f)
    }

    open fun load() {
        val landscape = getLandscape()
        container.name = id
        parent?.container?.addChild(container)
        isLoaded = true
        onLoad()
        landscape.context.onChange.add(::contextChange)
        for (p in parts) { p.setOwner(landscape); p.load() }
    }

    open fun unload() {
        if (!isLoaded) return
        for (p in parts) p.unload()
        container.parent?.removeChild(container)
        getLandscape().context.onChange.remove(::contextChange)
        onDeactivate()
        isLoaded = false
    }

    private fun contextChange(e: DeltaEvent) = onUpdate(e.delta as LandscapeContextDelta)

    fun applyTint(o: DisplayObject, distance: Float, kind: String) {
        val ct = color.ColorTransform.create()
        landscapeContext.light.applyLight(ct, distance, kind)
        o.colorTransform = ct
    }

    open fun collectPreloadTasks(parent: CompositeTask) {
        for (p in parts) p.collectPreloadTasks(parent)
    }

    open fun tick(dtMs: Long) {
        for (p in parts) p.tick(dtMs)
    }
    open fun onLoad() {}
    open fun onUpdate(delta: LandscapeContextDelta) {}
    open fun onDeactivate() {}
}

abstract class LifePart(landscape: LandscapeBase, val path: String) : LandscapePart(path) {
    var isAttached = false
        private set
    var isDisposed = false
        private set
    private var play = true

    init {
        setOwner(landscape)
    }

    fun getContainer() = container
    fun getView() = getLandscape().getView()
    fun getInfo() = getLandscape().landscapeInfo
    fun getTicker() = getLandscape().ticker
    fun getRenderer() = getLandscape().renderer
    fun isPlay() = play
    fun runCommand(command: String?) = onCommand(command)
    fun keyEvent(e: KeyEvent) = doKeyEvent(e)

    override fun collectPreloadTasks(parent: CompositeTask) {
        val task = doCreatePreloadTask()
        task.start()
        parent.add(WaitTask(task))
        super.collectPreloadTasks(parent)
    }

    fun attach() {
        check(!isAttached && !isDisposed)
        doAttach()
        isAttached = true
        if (!isLoaded) load()
        doAfterAttach()
    }

    fun detach() {
        if (!isAttached) return
        doDetach()
        isAttached = false
        unload()
    }

    fun dispose() {
        detach()
        doDispose()
        isDisposed = true
    }

    fun setPlay(v: Boolean) {
        if (play == v) return
        play = v
        doPausedChange(!v)
    }

    open fun onCommand(command: String?): Boolean = false
    protected open fun doKeyEvent(e: KeyEvent) {}
    protected open fun doCreatePreloadTask(): AsyncTask = CompositeTask()
    protected open fun doAttach() {}
    protected open fun doAfterAttach() {}
    protected open fun doDetach() {}
    protected open fun doDispose() {
        parts.clear()
    }
    protected open fun doPausedChange(paused: Boolean) {}
}
