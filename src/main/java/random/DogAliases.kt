// Names the dog scene files import from package random, kept under their project names.
package random

typealias RandomSource = kotlin.random.Random
