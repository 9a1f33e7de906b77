// Names the grandpa scene files import from package u6, kept under their project names.
package u6

typealias Vector2 = math.Vector2
typealias Vector3 = math.Vector3
