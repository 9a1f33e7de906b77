// Names the grandpa scene files import from package script, kept under their project names.
package script

typealias ActionTask = app.command.ActionTask
typealias AnimationEvent = app.command.AnimationEvent
typealias AnimationStart = app.command.AnimationStart
typealias DelayCommand = app.command.DelayCommand
typealias DelayTask = app.command.DelayCommand
typealias EndEvent = app.command.EndEvent
typealias MoveTask = app.command.MoveTask
typealias PlayAnimationCommand = app.command.PlayAnimationCommand
typealias ResetEvent = app.command.ResetEvent
