// Names the grandpa scene files call commands by, kept under their project names.
package app.grandpa

typealias DirectionTask = app.command.TurnCommand
