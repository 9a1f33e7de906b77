// Stand-in for the engine's float range (geom.Range).
package geom

class Range(var min: Float, var max: Float) {
    val size @JvmName("size") get() = max - min
    fun getEnd() = max
    fun getSize() = size
    fun center() = (min + max) / 2f
}
