// Names the dog scene files import from package direction, kept under their project names.
package direction

typealias DirectionUtils = util.DirectionUtils
