// Names the grandpa scene files import from package r2, kept under their project names.
package r2

typealias Pair<A, B> = kotlin.Pair<A, B>
