package app.grandpa

import app.command.ActionTask
import app.command.DelayCommand
import app.command.PlayIdleCommand
import app.command.TurnCommand
import app.scene.ScriptSpineActor

// Commands the grandpa scenes build as ActorHelper.X(..) (ActorHelper is ScriptSpineActor).

/** Turn to face a direction (1 left, 2 right). */
fun ScriptSpineActor.Companion.TurnCommand(direction: Int): ActionTask = app.command.TurnCommand(direction)

/** Turn around. */
fun ScriptSpineActor.Companion.Turn(): ActionTask = app.command.TurnCommand(0)

/** Stand still for some seconds. */
fun ScriptSpineActor.Companion.Pause(seconds: Int): ActionTask = DelayCommand(seconds * 1000)

/** Stand and look about once. */
fun ScriptSpineActor.Companion.Idle(): ActionTask = PlayIdleCommand("stand").apply { setLooping(false) }
