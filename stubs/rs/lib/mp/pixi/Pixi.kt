// Stand-in for the engine library's display tree (rs.lib.mp.pixi); nothing is drawn.
package rs.lib.mp.pixi

import color.ColorTransform
import math.Color
import math.Vector2
import rs.core.task.AsyncTask

open class DisplayObject {
    @get:JvmName("nameP") @set:JvmName("nameP")
    var name: String? = null
    val nameHash: Int get() = util.NameHash.of(name)
    var parent: Container? = null
        internal set
    @get:JvmName("visibleP") @set:JvmName("visibleP")
    var isVisible = true
    @get:JvmName("visibleA") @set:JvmName("visibleA")
    var visible: Boolean
        get() = isVisible
        set(v) { isVisible = v }
    @set:JvmName("xP")
    var x = 0f
    @set:JvmName("yP")
    var y = 0f
    @set:JvmName("widthP")
    var width = 0f
    @set:JvmName("heightP")
    var height = 0f
    @set:JvmName("scaleP")
    var scale = 1f
    @set:JvmName("rotationP")
    var rotation = 0f
    @get:JvmName("alphaG") @set:JvmName("alphaP")
    var alpha = 1f
    @set:JvmName("colorP")
    var color = 0xffffff
    @set:JvmName("colorTransformP")
    var colorTransform: FloatArray? = null

    /** The live colour transform, created neutral on first use: a caller edits it in place, then applies it. */
    fun requestColorTransform() = colorTransform ?: ColorTransform.create().also { colorTransform = it }
    @get:JvmName("disposedP")
    var isDisposed = false
        private set

    fun getName() = name
    fun setName(n: String?) { name = n }
    fun setVisible(v: Boolean) { isVisible = v }
    fun setX(v: Float) { x = v }
    fun setY(v: Float) { y = v }
    fun setScale(s: Float) { scale = s }
    fun setAlpha(a: Float) { alpha = a }
    fun getAlpha() = alpha
    fun isDisposed() = isDisposed
    fun isOnStage(): Boolean = parent?.let { it is Stage || it.isOnStage() } ?: false

    open fun dispose() {
        if (isDisposed) return
        isDisposed = true
        doDispose()
        parent?.removeChild(this)
    }

    internal fun stageChange(added: Boolean) = if (added) doStageAdded() else doStageRemoved()
    protected open fun doDispose() {}
    protected open fun doStageAdded() {}
    protected open fun doStageRemoved() {}
}

open class Container : DisplayObject() {
    val children = ArrayList<DisplayObject>()

    open fun addChild(c: DisplayObject) {
        c.parent?.removeChild(c)
        children.add(c)
        c.parent = this
        c.stageChange(true)
    }

    open fun removeChild(c: DisplayObject) {
        if (!children.remove(c)) return
        c.parent = null
        c.stageChange(false)
    }

    fun localToGlobal(p: Vector2): Vector2 {
        var r = Vector2(p.x + x, p.y + y)
        var c = parent
        while (c != null) {
            r = Vector2(r.x + c.x, r.y + c.y)
            c = c.parent
        }
        return r
    }

    fun globalToLocal(p: Vector2): Vector2 {
        val o = localToGlobal(Vector2(0f))
        return Vector2(p.x - o.x, p.y - o.y)
    }

    fun getChildByName(n: String) = children.find { it.name == n } ?: error("no child \"$n\" in $name")
    fun getChildByNameOrNullRecursive(n: String): DisplayObject? =
        children.find { it.name == n } ?: children.firstNotNullOfOrNull { (it as? Container)?.getChildByNameOrNullRecursive(n) }
    fun disposeChildren() = children.toList().forEach { it.dispose() }

    override fun dispose() {
        disposeChildren()
        super.dispose()
    }
}

open class Stage : Container()

class Renderer {
    val threadController = ThreadController()
}

class ThreadController {
    private val thread = Thread.currentThread()
    fun post(block: () -> Unit) = block()
    fun check() = check(Thread.currentThread() == thread) { "called off the renderer thread" }
}

class Rectangle(var x: Float, var y: Float, var width: Float, var height: Float)

class KeyEvent(private val action: Int, private val keyCode: Int) {
    fun getAction() = action
    fun getKeyCode() = keyCode
}

class RsMotionEvent(val x: Float, val y: Float)

class Texture(val name: String)

class TextureAtlas {
    private val textures = HashMap<String, Texture>()
    fun getTexture(name: String) = textures.getOrPut(name) { Texture(name) }
}

open class TextureLoadTask(val renderer: Renderer, val path: String, val scale: Int = 1) : AsyncTask() {
    val atlas = TextureAtlas()
    override fun doStart() = finish()
}

class AssetLoader(renderer: Renderer = Renderer(), path: String = "", scale: Int = 1) : TextureLoadTask(renderer, path, scale)

open class Polyline : DisplayObject() {
    @set:JvmName("pointsP")
    var points = arrayOf<Vector2>()
    private var colors = arrayOf<Color>()
    private var lineWidth = 1f
    val length get() = (1 until points.size).sumOf { i -> points[i].minus(points[i - 1]).data.let { Math.hypot(it[0].toDouble(), it[1].toDouble()) } }.toFloat()
    fun setPoints(p: Array<Vector2>) { points = p }
    fun setColors(c: Array<Color>) { colors = c }
    fun setLineWidth(w: Float) { lineWidth = w }
}

class PathTrace(val projector: Any?, val layer: Container) : Polyline()

class Path(val glContext: Any?, val layer: Container?, val closed: Boolean = false) : Polyline() {
    private var style = 0
    private var texture: Texture? = null
    fun setStyle(s: Int) { style = s }
    fun setTexture(t: Texture) { texture = t }
}

class Line : DisplayObject() {
    private var start = Vector2(0f)
    private var end = Vector2(0f)
    private var thickness = 1f
    fun setColor(c: Int) { color = c }
    fun setStart(v: Vector2) { start = v }
    fun setEnd(v: Vector2) { end = v }
    fun setThickness(t: Float) { thickness = t }
}

open class Quad : Container()

class Convex : DisplayObject() {
    private var verts = arrayOf<Vector2>()
    private var uvs = arrayOf<Vector2>()
    private var texture: Texture? = null
    val vertices get() = verts
    fun setVertices(v: Array<Vector2>) { verts = v }
    fun setUvs(v: Array<Vector2>) { uvs = v }
    fun setTexture(t: Texture) { texture = t }
}
