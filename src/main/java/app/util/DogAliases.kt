// Names the dog scene files import from package app.util, kept under their project names.
package app.util

typealias CollectionsUtil = util.CollectionsUtil
typealias WeightedChoice<T> = util.WeightedChoice<T>
