// Names the grandpa scene files import from package app.util, kept under their project names.
package app.util

typealias RandomIndexPicker = util.RandomIndexPicker
typealias NonRepeatingRandom = util.RandomIndexPicker
typealias NameHash = util.NameHash
