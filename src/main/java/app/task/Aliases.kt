// Names the grandpa scene files import from package app.task, kept under their project names.
package app.task

typealias ActionTask = app.command.ActionTask
typealias AnimationEvent = app.command.AnimationEvent
typealias AnimationStart = app.command.AnimationStart
typealias DelayTask = app.command.DelayCommand
typealias EndEvent = app.command.EndEvent
typealias MoveTask = app.command.MoveTask
typealias PlayAnimationCommand = app.command.PlayAnimationCommand
typealias AsyncTask = rs.core.task.AsyncTask
