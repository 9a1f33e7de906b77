// Names the dog scene files import from package action, kept under their project names.
package action

typealias ActionTask = app.command.ActionTask
typealias ActionWait = app.command.WaitActivity
typealias AnimationEvent = app.command.AnimationEvent
typealias ClearCommands = app.command.ClearTracksCommand
typealias MoveTween = app.command.MoveTask
