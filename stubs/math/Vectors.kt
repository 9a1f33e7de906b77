// Stand-in for the host's small vector types (math.Vector2/3/4); callers read the components under several names.
package math

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

open class VectorN(@JvmField val data: FloatArray) {
    val coords @JvmName("coordsP") get() = data
    val components get() = data
    val values @JvmName("valuesP") get() = data
    fun data() = data
    fun coords() = data
    fun values() = data
    fun toArray() = data
    fun getCoords() = data
    override fun equals(other: Any?) = other is VectorN && other.data.contentEquals(data)
    override fun hashCode() = data.contentHashCode()
    override fun toString() = data.joinToString(prefix = "(", postfix = ")")
}

class Vector2(x: Float, y: Float) : VectorN(floatArrayOf(x, y)) {
    constructor(v: Float) : this(v, v)
    constructor(v: Vector2) : this(v.x, v.y)
    var x: Float
        get() = data[0]
        set(v) { data[0] = v }
    var y: Float
        get() = data[1]
        set(v) { data[1] = v }
    fun x() = x
    val length get() = sqrt(x * x + y * y)
    fun add(o: Vector2) = Vector2(x + o.x, y + o.y)
    fun sub(o: Vector2) = Vector2(x - o.x, y - o.y)
    fun scale(k: Float) = Vector2(x * k, y * k)
    fun offset(o: Vector2) = add(o)
    fun subtract(o: Vector2) = sub(o)
    operator fun plus(o: Vector2) = add(o)
    operator fun minus(o: Vector2) = sub(o)
    operator fun times(k: Float) = scale(k)

    // Rotates by the given angle in degrees.
    fun rotate(deg: Float): Vector2 {
        val r = Math.toRadians(deg.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        return Vector2(x * c - y * s, x * s + y * c)
    }
}

class Vector3(x: Float, y: Float, z: Float) : VectorN(floatArrayOf(x, y, z)) {
    constructor(v: Float) : this(v, v, v)
    val x get() = data[0]
    val y get() = data[1]
    val z get() = data[2]
}

class Vector4(x: Float, y: Float, z: Float, w: Float) : VectorN(floatArrayOf(x, y, z, w))

open class Color(r: Float, g: Float, b: Float, a: Float = 1f) : VectorN(floatArrayOf(r, g, b, a)) {
    constructor(rgb: Vector3, a: Float) : this(rgb.x, rgb.y, rgb.z, a)
}
