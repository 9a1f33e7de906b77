// Names the cat scripts import from package collection, kept under their project names.
package collection

typealias CollectionsUtil = util.CollectionsUtil
