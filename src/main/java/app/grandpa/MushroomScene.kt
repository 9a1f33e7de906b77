/*
 * Runs the mushroom-picking scene around navigation node 36, where the basket position is read and
 * the basket attachment is held. Each command-queue reset in onResetHook either ends the scene or
 * queues an idle, look or pluck animation, then a turn or a short step. A rain event sets the flag
 * that ends the scene at the next reset and queues a run event at once.
 */
package app.grandpa

import app.event.EventDispatcher
import math.Vector2
import util.WeightedChoice
import app.command.AnimationEvent
import app.command.AnimationStart
import app.command.DelayCommand
import app.command.EndEvent
import app.command.MoveTask
import app.command.PlayAnimationCommand
import util.DirectionUtils

internal class MushroomScene : GrandpaBase("grandpa_mushrooms"), EventDispatcher.EventListener {
	private var rained = false
	private var basketPos = Vector2(0f, 0f)
	private val pickIndex = 36

	override fun onResetHook() {
		if (rained || elapsedTime > 120) {
			// Time scale is set back to 1 here because the stepping branch below slows it to 0.6.
			enqueueCommand(AnimationStart(2))
			enqueueCommand(DelayCommand())
			enqueueCommand(createExitTask())
			enqueueCommand(EndEvent())
			skeletonActor.setTimeScale(1f)
			return
		}
		// Equal weights: do nothing, "it seemed" or pluck a mushroom.
		val probabilities = arrayOf(
			Pair(1f, 0),
			Pair(1f, 1),
			Pair(1f, 2)
		)
		val choice = WeightedChoice(*probabilities).pick()
		when (choice) {
			1 -> enqueueCommand(PlayAnimationCommand("pluck_the_mushroom/it_seemed"))
			2 -> enqueueCommand(PlayAnimationCommand("pluck_the_mushroom/pluck_the_mushroom"))
		}
		// Positive dx means the basket lies to the right of the actor.
		val dx = basketPos.toArray()[0] - worldPos.toArray()[0]
		val facingLeft = skeletonActor.direction == DirectionUtils.LEFT
		// Turns around if, facing left, he is more than 700 left of the basket, or, facing right,
		// he is already past it.
		if (dx > 700 && facingLeft || dx < 0 && !facingLeft) {
			val dir = DirectionUtils.opposite(skeletonActor.direction)
			enqueueCommand(app.command.TurnCommand(dir))
		} else {
			// The offset is taken from node 36 (the basket), so target x = worldX ± 50. Example:
			// worldX 400, basket 600, facing right gives offset -150 and target 450.
			val stopOffset = if (facingLeft) -50 else 50
			val moveTask = MoveTask(pickIndex, MoveTask.MoveMode.MOVE_OFFSET)
			moveTask.setOffset(Vector2(-dx + stopOffset, 0f))
			enqueueCommand(moveTask)
			skeletonActor.setTimeScale(0.6f)
		}
	}

	override fun doFinish() {
		super.doFinish()
		attachments().remove("basket")
		eventDispatcher.removeListener(this)
	}

	override fun onStart() {
		super.onStart()
		loadSkeleton("basket", "animation", 1f)
	}

	override fun doStart() {
		// Read before either start path, since both and onResetHook use it.
		basketPos = navigation.getNode(pickIndex).getPosition()
		if (hasFlag(1)) {
			moveToPosition(basketPos)
		} else {
			prepareWalk()
			if (grandpaState.shouldStretch() && !attachments().hasAttachment()) {
				enqueueCommand(StretchAction())
			}
			enqueueCommand(AnimationStart(pickIndex))
		}
		attachments().setEnabled(true)
		attachments().attach(
			1,
			1,
			"basket",
			null,
			0f,
			1f,
			Vector2(0f, -45f)
		)
		super.doStart()
		eventDispatcher.addListener("rain", this)
	}

	override fun onEvent(event: EventDispatcher.Event) {
		onRain(event)
	}

	fun onRain(event: EventDispatcher.Event) {
		if (event.type == "rain") {
			rained = true
			enqueueCommand(AnimationEvent("run"))
		}
	}

	override fun getRotationAnimation(walkAnim: String, isRotation: Boolean): String? {
		if (walkAnim == "pluck_the_mushroom/it_seemed" || walkAnim == "pluck_the_mushroom/pluck_the_mushroom") {
			return if (isRotation) "rotation/0" else null
		}
		return super.getRotationAnimation(walkAnim, isRotation)
	}
}
