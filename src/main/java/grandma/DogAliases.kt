// Names the dog scene files import from package grandma, kept under their project names.
package grandma

typealias GrandmaContext = GrandmaScript
