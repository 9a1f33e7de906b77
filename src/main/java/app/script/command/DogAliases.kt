// Names the dog scene files import from package app.script.command, kept under their project names.
package app.script.command

typealias ActionTask = app.command.ActionTask
typealias ClearTracksCommand = app.command.ClearTracksCommand
typealias ExitCommand = app.command.EndEvent
typealias HoldCommand = app.command.HoldCommand
typealias PlayAnimationCommand = app.command.PlayAnimationCommand
