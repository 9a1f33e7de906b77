// Names the cat scripts import from package commands, kept under their project names.
package commands

typealias EndEvent = app.command.EndEvent
typealias PlayAnimationCommand = app.command.PlayAnimationCommand
