// Names from package randomness, kept under their project names.
package randomness

typealias RandomIndexer = util.RandomIndexPicker
typealias WeightedChoice<T> = util.WeightedChoice<T>
