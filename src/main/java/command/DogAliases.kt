// Names the dog scene files import from package command, kept under their project names.
package command

typealias AddScriptCommand = app.command.AddScriptCommand
typealias ClearAnimationCommand = app.command.ClearTracksCommand
typealias FinishActivity = app.command.EndEvent
typealias PauseActivity = app.command.DelayCommand
typealias PlayAnimationCommand = app.command.PlayAnimationCommand
typealias PlayIdleCommand = app.command.PlayIdleCommand
typealias PlaySceneCommand = app.command.PlaySceneCommand
typealias PlaySoundCommand = app.command.PlaySoundCommand
typealias WaitActivity = app.command.WaitActivity
