package app.grandpa

import app.scene.ScriptSpineActor
import app.event.EventDispatcher
import math.Vector2
import random.WeightedChooser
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
			enqueueCommand(AnimationStart(2))
			enqueueCommand(DelayCommand())
			enqueueCommand(createGoHomeCommand())
			enqueueCommand(EndEvent())
			// Restores normal speed that the search moves lowered to 0.6.
			skeletonActor.setTimeScale(1f)
			return
		}
		// Equal weights: do nothing, "it seemed" or pluck a mushroom.
		val probabilities = arrayOf(
			Pair(1f, 0),
			Pair(1f, 1),
			Pair(1f, 2)
		)
		val choice = (WeightedChooser(probabilities).choose() as Number).toInt()
		when (choice) {
			1 -> enqueueCommand(PlayAnimationCommand("pluck_the_mushroom/it_seemed"))
			2 -> enqueueCommand(PlayAnimationCommand("pluck_the_mushroom/pluck_the_mushroom"))
		}
		// Horizontal offset from the actor to the basket; positive means the basket lies to the
		// right.
		val dx = basketPos.toArray()[0] - worldPos.toArray()[0]
		val flipped = actorView.direction == 1
		// Turn when the actor has wandered more than 700 past the basket while facing away, or has
		// passed it while facing the other way.
		if (dx > 700 && flipped || dx < 0 && !flipped) {
			val dir = DirectionUtils.opposite(actorView.direction)
			enqueueCommand(app.command.TurnCommand(dir))
		} else {
			// Moves back toward the basket, stopping 50 short on the side the actor faces.
			val dir = if (flipped) -50 else 50
			val task = MoveTask(pickIndex, MoveTask.MoveMode.MOVE_OFFSET)
			task.setOffset(Vector2(-dx + dir, 0f))
			enqueueCommand(task)
			// Slowed walk while searching; reset to 1 when the scene heads home.
			skeletonActor.setTimeScale(0.6f)
		}
	}

	override fun doFinish() {
		super.doFinish()
		props.detach("basket")
		taskQueue.unsubscribe(this)
	}

	override fun onStart() {
		super.onStart()
		loadProp("basket", "animation", 1f)
	}

	override fun doStart() {
		basketPos = navigation.getPoint(pickIndex).position
		if (hasFlag(1)) {
			val pos = basketPos
			moveToPosition(pos)
		} else {
			prepareWalk()
			if (grandpaState.needsStretch() && !props.hasProps()) {
				enqueueCommand(StretchAction())
			}
			val task = AnimationStart(pickIndex)
			enqueueCommand(task)
		}
		props.setEnabled(true)
		// Basket is held from the start whichever way the actor arrives.
		props.hold(
			1,
			1,
			"basket",
			null,
			0f,
			1f,
			Vector2(0f, -45f)
		)
		super.doStart()
		taskQueue.subscribe("rain", this)
	}

	override fun onEvent(e: EventDispatcher.Event) {
		onRain(e as EventDispatcher.Event)
	}

	fun onRain(event: EventDispatcher.Event) {
		if (event.type == "rain") {
			rained = true
			// Rain also triggers a run immediately, before the next reset decides to go home.
			enqueueCommand(AnimationEvent("run"))
		}
	}

	override fun getRotationAnim(walkAnim: String, directional: Boolean): String? {
		if (walkAnim == "pluck_the_mushroom/it_seemed" || walkAnim == "pluck_the_mushroom/pluck_the_mushroom") {
			return if (directional) "rotation/0" else null
		}
		return super.getRotationAnim(walkAnim, directional)
	}
}
