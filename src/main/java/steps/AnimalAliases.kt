// Names the animal walk scripts import from package steps, kept under their project names.
package steps

typealias AnimationEvent = app.command.AnimationEvent
typealias MoveTween = app.command.MoveTask
typealias PauseActivity = app.command.DelayCommand
