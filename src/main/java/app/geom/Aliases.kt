// Names the grandpa scene files import from package app.geom, kept under their project names.
package app.geom

typealias Vector2 = math.Vector2
