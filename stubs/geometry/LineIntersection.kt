// Stand-in for the host's segment intersection helper (geometry.LineIntersection).
package geometry

object LineIntersection {
    // Segments A (xa1, z1)-(xa2, z2) and B (xb1, z1)-(xb2, z2) share their depths; returns the crossing (x, z) or null.
    fun intersect(z1: Float, xa1: Float, xa2: Float, z2: Float, xb1: Float, xb2: Float): Pair<Float, Float>? {
        val d1 = xa1 - xb1
        val d2 = xa2 - xb2
        if (d1 == d2 || (d1 > 0f && d2 > 0f) || (d1 < 0f && d2 < 0f)) return null
        val t = d1 / (d1 - d2)
        return Pair(xa1 + (xa2 - xa1) * t, z1 + (z2 - z1) * t)
    }
}
