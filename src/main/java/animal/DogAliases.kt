// Names the dog scene files import from package animal, kept under their project names.
package animal

typealias GoCatActivity = animal.behavior.GoToTargetActivity
