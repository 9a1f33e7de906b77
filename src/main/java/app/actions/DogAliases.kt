// Names the dog scene files import from package app.actions, kept under their project names.
package app.actions

typealias WalkToTargetAction = app.dog.WalkToTargetScript
