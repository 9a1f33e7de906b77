// Names the dog scene files import from package commands, kept under their project names.
package commands

typealias PrepareCommand = app.command.ClearTracksCommand
