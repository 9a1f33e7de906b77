// Names the dog scene files import from package geom, kept under their project names.
package geom

typealias DirectionUtils = util.DirectionUtils
