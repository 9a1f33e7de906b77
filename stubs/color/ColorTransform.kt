// Stand-in for the host's colour transforms (color.ColorTransform): 8 floats, RGBA multipliers then RGBA offsets.
package color

import math.Color

object ColorTransform {
    fun create(alpha: Float = 1f) = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)
    fun fromAlpha(alpha: Float) = create(alpha)
    fun copy(src: FloatArray, dst: FloatArray = FloatArray(8)): FloatArray {
        src.copyInto(dst)
        return dst
    }

    fun applyTint(ct: FloatArray, rgb: Int, alpha: Float) {
        for (i in 0..2) ct[i] *= ((rgb shr (16 - 8 * i)) and 0xff) / 255f
        ct[3] *= alpha
    }

    fun tint(ct: FloatArray, c: Color): FloatArray {
        val r = copy(ct)
        for (i in 0..3) r[i] *= c.data[i]
        return r
    }

    fun applyColor(ct: FloatArray, c: Color) = tint(ct, c)

    fun interpolate(a: FloatArray, b: FloatArray, t: Float) = FloatArray(8) { a[it] + (b[it] - a[it]) * t }
}

fun colorTransformOf(alpha: Float) = ColorTransform.create(alpha)

object ColorTransformUtils {
    // 1 at or below the horizon, easing down to `floor` once value reaches `full`.
    fun fadeFactor(value: Float, full: Float, floor: Float) = 1f + (floor - 1f) * (value / full).coerceIn(0f, 1f)
    fun mixFactor(intensity: Float) = intensity.coerceIn(0f, 1f)
}
