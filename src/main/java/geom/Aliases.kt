// Names the grandpa scene files import from package geom, kept under their project names.
package geom

typealias Vector2 = math.Vector2
typealias MathUtil = math.MathUtil
