// Names the dog scene files import from package geometry, kept under their project names.
package geometry

typealias DirectionUtils = util.DirectionUtils
