package app.grandpa

import app.command.ActionTask
import app.command.PlayIdleCommand
import app.scene.ScriptSpineActor

/** Stand and look about once. */
fun ScriptSpineActor.Companion.Idle(): ActionTask = PlayIdleCommand("stand").apply { setLooping(false) }
