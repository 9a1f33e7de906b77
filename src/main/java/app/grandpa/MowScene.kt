/*
 * Runs the grandpa mowing scene: he reaches a work point between navigation nodes 0 and 2, then
 * mows back and forth in strokes until rain or elapsed time ends it. Each reset of the command
 * queue calls onResetHook, which queues the next stroke, turn or finishing sequence. The inner
 * actions share the two recorded positions: BeginLineAction marks where a line starts and
 * MowAction marks where a stroke starts. While mowing, mowSpeedFor gives the actor ground speed
 * only in part of each animation cycle.
 */
package app.grandpa

import app.event.EventDispatcher
import math.Vector2
import kotlin.math.abs
import kotlin.math.sqrt
import app.command.ActionTask
import app.command.AnimationStart
import app.command.DelayCommand
import app.command.EndEvent
import app.command.MoveTask
import app.command.PlayAnimationCommand
import app.command.ResetEvent
import app.command.TurnCommand
import util.DirectionUtils

internal class MowScene : GrandpaBase("grandpa_mow"), EventDispatcher.EventListener {
	private var rained = false
	private var mowerShown = false
	private var mowStartPos = Vector2(0f, 0f)
	private var beginPos = Vector2(0f, 0f)

	/**
	 * One stroke: steers the actor toward the current ground speed along its facing and finishes
	 * after moving distance horizontally from where the stroke began.
	 */
	inner class MowAction(private val distance: Int) : ActionTask() {
		override fun getName() = label; private val label: String
			get() = "mows($distance)"

		override fun tick(dt: Float) {
			val sign = DirectionUtils.sign(actorDirection)
			val speed: Float = skeletonActor.speed
			// With zero speed (between pushes) a fixed acceleration of 6 is used instead of the
			// motion's own, so the actor eases to a stop.
			var acc = 6f
			if (speed > 0) {
				acc = motion.acceleration
			}
			motion.approach(Vector2(speed * sign, 0f), acc, dt)
			val dx = abs(skeletonActor.worldX - mowStartPos.toArray()[0])
			// Rain or elapsed time also cuts a stroke short, so onResetHook's finishing branch
			// runs next.
			if (rained || elapsedTime > 180 || dx >= distance) {
				finish()
			}
		}

		override fun start() {
			// Recorded before the animation starts so tick measures this stroke's distance from
			// here.
			mowStartPos = worldPos
			task.setAnimation(0, "mow/mow", true)
		}
	}

	inner class BeginLineAction : ActionTask() {
		override fun getName() = label; private val label: String
			get() = "beginLine"

		override fun start() {
			// Marks where the current line began; onResetHook compares the actor's x against it to
			// decide when to turn.
			beginPos = worldPos
			finish()
		}
	}

	inner class ShowMowerAction(private val visible: Boolean) : ActionTask() {
		override fun getName() = label; private val label: String
			get() = "showMower"

		override fun start() {
			setMowerVisible(visible)
			finish()
		}
	}

	private fun setMowerVisible(visible: Boolean) {
		mowerShown = visible
		if (visible) {
			// The pivot and the last argument use the same -162 rotation, so the offset stays
			// consistent with the attachment's angle.
			val pivot = Vector2(-7f, 90f).rotate(-162f)
			attachments().attach(
				0,
				0,
				"mower",
				null,
				0f,
				-1f,
				pivot,
				Vector2(0f),
				0f,
				-162f
			)
		} else {
			attachments().remove("mower")
		}
	}

	/**
	 * Optional detour, picked one time in five by doStart, queued before the mower is shown: he
	 * forgets something, turns left, leaves and returns after a delay.
	 */
	private fun queueIntro() {
		prepareWalk()
		if (grandpaState.shouldStretch() && !attachments().hasAttachment()) {
			enqueueCommand(StretchAction())
		}
		enqueueCommand(ResetEvent())
		enqueueCommand(PlayAnimationCommand("mini_scene/forgot_something"))
		enqueueCommand(TurnCommand(DirectionUtils.LEFT))
		enqueueCommand(DelayCommand())
		enqueueCommand(createExitTask())
		enqueueCommand(DelayCommand(1000))
	}

	override fun getTransitionAnims(cur: String, next: String): Array<String>? {
		// From the finishing pose only the two diagonal walks get a rotation lead-in; any other
		// target gets no transition instead of the base class's.
		if (cur == "mow/mow_finish2") {
			if (next == "walk/diagonal_walk_45") {
				return arrayOf("rotation_walk/0_to_45")
			}
			if (next == "walk/diagonal_walk_from_45") {
				return arrayOf("rotation_walk/0_to_back45")
			}
			return null
		}
		return super.getTransitionAnims(cur, next)
	}

	override fun onEvent(event: EventDispatcher.Event) {
		onRain(event)
	}

	fun onRain(event: EventDispatcher.Event) {
		if (event.type == "rain") {
			rained = true
		}
	}

	/**
	 * The finishing branch matches MowAction's end test, so a stroke cut short by rain or time
	 * ends the scene instead of starting another.
	 */
	override fun onResetHook() {
		val cur = skeletonActor.trackNames[0]
		val isMow = listOf("mow/mow").contains(cur)
		if (rained || elapsedTime > 180) {
			enqueueCommand(PlayAnimationCommand("mow/mow_finish2"))
			enqueueCommand(ShowMowerAction(true))
			enqueueCommand(AnimationStart(2))
			enqueueCommand(DelayCommand())
			enqueueCommand(createExitTask())
			enqueueCommand(EndEvent())
			return
		}
		val energy = grandpaState.energy()
		// Lower energy gives a higher chance of sweating; e.g. energy 0.75 gives threshold
		// 0.5, so about half the rolls count as sweating.
		val threshold = sqrt(1 - energy)
		val sweat = random.nextFloat() < threshold

		// Not yet mowing, as after the walk in: start a first line from the current spot.
		if (!isMow) {
			enqueueCommand(ShowMowerAction(false))
			enqueueCommand(PlayAnimationCommand("mow/mow_start2"))
			enqueueCommand(BeginLineAction())
			if (sweat) {
				enqueueCommand(MowAction(75))
				enqueueCommand(PlayAnimationCommand("mow/mow_sweat"))
				enqueueCommand(MowAction(75))
			} else {
				enqueueCommand(MowAction(150))
			}
		} else {
			val deltaX = skeletonActor.worldX - beginPos.toArray()[0]
			// More than 125 past the line start turns the actor back. Example: beginPos x 100,
			// worldX 240 gives deltaX 140, so he turns left and starts a new line.
			if (deltaX > 0 && abs(deltaX) > 125) {
				if (sweat) {
					enqueueCommand(PlayAnimationCommand("mow/mow_sweat"))
				}
				enqueueCommand(TurnCommand(DirectionUtils.LEFT))
				enqueueCommand(BeginLineAction())
				enqueueCommand(MowAction(150))
			} else if (deltaX < 0 && abs(deltaX) > 125) {
				if (sweat) {
					enqueueCommand(PlayAnimationCommand("mow/mow_sweat"))
				}
				enqueueCommand(TurnCommand(DirectionUtils.RIGHT))
				enqueueCommand(BeginLineAction())
				enqueueCommand(MowAction(150))
			} else {
				// Still within the line: keep mowing, split in two 75 strokes with a sweat pause
				// when sweating.
				if (sweat) {
					enqueueCommand(MowAction(75))
					enqueueCommand(PlayAnimationCommand("mow/mow_sweat"))
					enqueueCommand(MowAction(75))
				} else {
					enqueueCommand(MowAction(150))
				}
			}
		}
	}

	/**
	 * Removes the listener and the mower so neither outlives the scene.
	 */
	override fun doFinish() {
		super.doFinish()
		eventDispatcher.removeListener(this)
		setMowerVisible(false)
	}

	override fun onStart() {
		super.onStart()
		loadSkeleton("mower", "animation", 1f)
	}

	override fun doStart() {
		attachments().setEnabled(true)
		skeletonActor.setSpeedFunction { name, baseSpeed -> mowSpeedFor(this, name, baseSpeed) }
		// Work point lies on the line between points 0 and 2, a random 0.4 to 0.6 of the way from
		// point 0; target is its offset from point 0, as spawn and the move below take it.
		val t = 0.4f + 0.2f * random.nextFloat()
		var target = navigation.getNode(0).getPosition()
		val doorPos = navigation.getNode(2).getPosition()
		target = doorPos.sub(target).scale(t)
		// With flag 1 he appears at the work point facing right; otherwise he walks there with the
		// mower shown.
		if (hasFlag(1)) {
			spawn(0, target.x())
			actorDirection = DirectionUtils.RIGHT
		} else {
			if (random.nextInt(5) == 0) {
				queueIntro()
			}
			enqueueCommand(ShowMowerAction(true))
			prepareWalk()
			if (grandpaState.shouldStretch() && !attachments().hasAttachment()) {
				enqueueCommand(StretchAction())
			}
			val moveTask = MoveTask(0, MoveTask.MoveMode.MOVE_OFFSET)
			moveTask.setOffset(Vector2(target.x()))
			enqueueCommand(moveTask)
			enqueueCommand(TurnCommand(DirectionUtils.RIGHT))
		}
		// Commands are queued before the base start, and the rain listener is added only after it.
		super.doStart()
		eventDispatcher.addListener("rain", this)
	}

	override fun getRotationAnimation(walkAnim: String, isRotation: Boolean): String? {
		when (walkAnim) {
			"mow/mow", "mow/mow_sweat" -> return if (isRotation) "mow/rotation" else null
			"mow/mow_finish2", "mini_scene/forgot_something" -> return if (isRotation) "rotation/0" else null
		}
		return super.getRotationAnimation(walkAnim, isRotation)
	}

	override fun getTransitionDuration(cur: String, next: String): Float {
		// Leaving the finishing pose blends in 0.1; entering the start pose cuts with no blend.
		if (listOf("mow/mow_finish2").contains(cur)) return 0.1f
		if (listOf("mow/mow_start2").contains(next)) return 0f
		return super.getTransitionDuration(cur, next)
	}


	companion object {
		// While mowing, the actor only moves during the push phase of the mow cycle.
		private fun mowSpeedFor(self: MowScene, name: String, baseSpeed: Float): Float {
			// Throws if track 0 has no current entry.
			val cur = checkNotNull(self.spineObject.getState().getCurrent(0))
			val trackDuration = cur.getTrackDuration()
			val trackTime = cur.getTrackTime()
			// Fraction through the current loop. Example: track duration 2 and track time 3.3 give
			// 1.65 % 1 = 0.65, inside the push window, so speed is 0.4 × walkSpeed.
			val phase = trackTime / trackDuration % 1f
			return when (name) {
				"mow/mow" -> {
					if (0.59574467f <= phase && phase <= 0.85106385f) {
						self.skeletonActor.walkSpeed * 0.4f
					} else 0f
				}

				else -> Float.NaN
			}
		}
	}
}

/** Ground speed now: the speed function's value, or the walk speed where it gives none. */
private val app.spine.actor.SpineLandscapeActor.speed get() = getSpeed(walkSpeed).let { if (it.isNaN()) walkSpeed else it }

