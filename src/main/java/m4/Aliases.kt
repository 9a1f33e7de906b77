// Names the grandpa scene files import from package m4, kept under their project names.
package m4

typealias DefaultConfig = common.DefaultConfig
typealias DirectionUtils = util.DirectionUtils
