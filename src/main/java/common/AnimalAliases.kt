// Names the animal and cat scripts import from package common, kept under their project names.
package common

typealias DirectionUtils = util.DirectionUtils
