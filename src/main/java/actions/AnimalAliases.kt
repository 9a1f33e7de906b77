// Names the animal walk scripts import from package actions, kept under their project names.
package actions

typealias ActionTask = app.command.ActionTask
typealias AnimationEvent = app.command.AnimationEvent
typealias FinishTask = app.command.EndEvent
typealias MoveTween = app.command.MoveTask
