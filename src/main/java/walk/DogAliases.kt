// Names the dog scene files import from package walk, kept under their project names.
package walk

typealias MoveToCommand = app.dog.WalkToTargetScript
