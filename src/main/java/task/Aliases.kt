// Names the grandpa scene files import from package task, kept under their project names.
package task

typealias ActionTask = app.command.ActionTask
typealias DelayTask = app.command.DelayCommand
typealias EndEvent = app.command.EndEvent
typealias MoveTask = app.command.MoveTask
typealias PlayAnimationCommand = app.command.PlayAnimationCommand
