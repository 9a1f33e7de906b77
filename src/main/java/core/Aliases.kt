// Names the grandpa scene files import from package core, kept under their project names.
package core

typealias Pair<A, B> = kotlin.Pair<A, B>
typealias AppFlags = common.DebugFlags

/** Seed for random generators: the clock. */
fun randomSeed() = time.Clock.now()
typealias DirectionUtils = util.DirectionUtils
