// Names the dog scene files import from package script, kept under their project names.
package script

typealias ActionWrapper = app.dog.WalkToTargetScript
typealias BoneAnimationCommand = app.command.BoneAnimationCommand
typealias IdleAnimationCommand = app.command.PlayIdleCommand
