// Names the dog scene files import from package app.direction, kept under their project names.
package app.direction

typealias DirectionUtils = util.DirectionUtils
