// Names the grandpa scene files import from package app.math, kept under their project names.
package app.math

typealias Vector2 = math.Vector2
typealias Vector3 = math.Vector3
typealias MathHelper = math.MathHelper
typealias DirectionUtils = util.DirectionUtils
typealias Color = math.Color
typealias RgbaColor = math.Color
