// Stand-in for the host's math helpers (math.MathHelper, math.MathUtil).
package math

import kotlin.math.abs
import kotlin.math.pow

object MathHelper {
    fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
    fun isZero(v: Float) = abs(v) < 1e-6f
    fun ratioClamped(v: Float, from: Float, to: Float) = ((v - from) / (to - from)).coerceIn(0f, 1f)

    // Share of the way from `from` to `to` that v has gone, clamped to 0..1.
    fun progress(v: Float, to: Float, from: Float) = ratioClamped(v, from, to)
    fun falloff(v: Float, to: Float, from: Float) = 1f - progress(v, to, from)

    fun smoothStep(edge0: Float, edge1: Float, x: Float): Float {
        val t = ratioClamped(x, edge0, edge1)
        return t * t * (3f - 2f * t)
    }

    // Area under the straight segment from a to b (x is time, y is speed).
    fun interpolateCurve(a: Vector2, b: Vector2) = (b.x - a.x) * (a.y + b.y) / 2f

    fun interpolatePower(x0: Float, y0: Float, x1: Float, y1: Float, v: Float, power: Float) =
        y0 + (y1 - y0) * ratioClamped(v, x0, x1).pow(power)
}

object MathUtil {
    fun normalize(v: Float, from: Float, to: Float) = MathHelper.ratioClamped(v, from, to)

    // Linear profile through a and b, held at their values outside.
    fun slope(a: Vector2, b: Vector2): (Float) -> Float = { x -> MathHelper.lerp(a.y, b.y, MathHelper.ratioClamped(x, a.x, b.x)) }
}
