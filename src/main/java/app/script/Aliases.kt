// Names the grandpa scene files import from package app.script, kept under their project names.
package app.script

typealias AnimationEvent = app.command.AnimationEvent
typealias AnimationStart = app.command.AnimationStart
typealias DelayCommand = app.command.DelayCommand
typealias DelayTask = app.command.DelayCommand
typealias EndEvent = app.command.EndEvent
typealias MoveTask = app.command.MoveTask
typealias ResetEvent = app.command.ResetEvent
typealias ScriptTask = app.command.ActionTask
