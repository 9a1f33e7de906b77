package app.grandpa

import app.scene.ScriptSpineActor
import common.CollectionUtils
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
import util.DirectionUtils

internal class MowScene : GrandpaBase("grandpa_mow"), EventDispatcher.EventListener {
	private var rained = false
	private var mowerShown = false
	private var mowStartPos = Vector2(0f, 0f)
	private var beginPos = Vector2(0f, 0f)

	inner class MowAction(private val distance: Int) : ActionTask() {
		override fun getName() = label; private val label: String
			get() = "mows($distance)"

		override fun tick(dt: Float) {
			val sign = DirectionUtils.toSign(direction)
			val speed: Float = skeletonActor.speed
			// With zero speed (between pushes) a fixed acceleration of 6 is used instead of the
			// motion's own.
			var acc = 6f
			if (speed > 0) {
				acc = motion.acceleration
			}
			motion.accelerate(Vector2(speed * sign, 0f), acc, dt)
			// Distance is measured along x only from where this stroke started, regardless of
			// direction.
			val d = abs(actorView.worldX - mowStartPos.toArray()[0])
			// A stroke also ends early on rain or once the scene has run past 180, so the reset
			// hook can send the actor home.
			if (rained || elapsedTime > 180 || d >= distance) {
				markFinished()
			}
		}

		override fun start() {
			// Recorded per stroke so each MowAction measures its own distance.
			mowStartPos = worldPos
			task.setAnimation(0, "mow/mow", true)
		}
	}

	inner class BeginLineAction : ActionTask() {
		override fun getName() = label; private val label: String
			get() = "beginLine"

		override fun start() {
			// Anchor for the line being mowed; the reset hook compares the current x against it to
			// decide when to turn back.
			beginPos = worldPos
			markFinished()
		}
	}

	inner class ShowMowerAction(private val flag: Boolean) : ActionTask() {
		override fun getName() = label; private val label: String
			get() = "showMower"

		override fun start() {
			setMowerVisible(flag)
			markFinished()
		}
	}

	private fun setMowerVisible(flag: Boolean) {
		mowerShown = flag
		if (flag) {
			val pivot = Vector2(-7f, 90f).rotate(-162f)
			props.attach(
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
			props.detach("mower")
		}
	}

	private fun queueIntro() {
		prepareWalk()
		if (grandpaState.needsStretch() && !props.hasProps()) {
			enqueueCommand(StretchAction())
		}
		enqueueCommand(ResetEvent())
		enqueueCommand(PlayAnimationCommand("mini_scene/forgot_something"))
		enqueueCommand(ScriptSpineActor.TurnCommand(1))
		enqueueCommand(DelayCommand())
		enqueueCommand(createGoHomeCommand())
		enqueueCommand(app.command.DelayCommand(1000))
	}

	override fun getTransitionAnims(cur: String, next: String): Array<String>? {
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

	override fun onEvent(e: EventDispatcher.Event) {
		onRain(e as EventDispatcher.Event)
	}

	fun onRain(event: EventDispatcher.Event) {
		if (event.type == "rain") {
			rained = true
		}
	}

	override fun onResetHook() {
		val cur = skeletonActor.activeAnimations[0]
		val isMow = CollectionUtils.listOf("mow/mow").contains(cur)
		// Rain or timeout ends the scene: finish animation, mower back in hand, walk home, then
		// end.
		if (rained || elapsedTime > 180) {
			enqueueCommand(PlayAnimationCommand("mow/mow_finish2"))
			enqueueCommand(ShowMowerAction(true))
			enqueueCommand(AnimationStart(2))
			enqueueCommand(DelayCommand())
			enqueueCommand(createGoHomeCommand())
			enqueueCommand(EndEvent())
			return
		}
		val toughness = grandpaState.toughness
		val toughnessDelta = (1 - toughness).toDouble()
		// Lower toughness gives a higher chance of sweating; e.g. toughness 0.75 gives threshold
		// 0.5, so about half the rolls count as tough.
		val threshold = sqrt(toughnessDelta).toFloat()
		val `val` = scope.nextFloat()
		val isTough = `val` < threshold

		// Not already mowing: start a fresh line with the mower shown as a separate action hidden.
		if (!isMow) {
			enqueueCommand(ShowMowerAction(false))
			enqueueCommand(PlayAnimationCommand("mow/mow_start2"))
			enqueueCommand(BeginLineAction())
			if (isTough) {
				enqueueCommand(MowAction(75))
				enqueueCommand(PlayAnimationCommand("mow/mow_sweat"))
				enqueueCommand(MowAction(75))
			} else {
				enqueueCommand(MowAction(150))
			}
		} else {
			val beginX = actorView.worldX - beginPos.toArray()[0]
			// More than 125 from the line start in either direction turns the actor around to mow
			// back.
			if (beginX > 0 && abs(beginX) > 125) {
				if (isTough) {
					enqueueCommand(PlayAnimationCommand("mow/mow_sweat"))
				}
				enqueueCommand(ScriptSpineActor.TurnCommand(1))
				enqueueCommand(BeginLineAction())
				enqueueCommand(MowAction(150))
			} else if (beginX < 0 && abs(beginX) > 125) {
				if (isTough) {
					enqueueCommand(PlayAnimationCommand("mow/mow_sweat"))
				}
				enqueueCommand(ScriptSpineActor.TurnCommand(2))
				enqueueCommand(BeginLineAction())
				enqueueCommand(MowAction(150))
			} else {
				// Still within the line: keep mowing, split in two 75 strokes with a sweat pause
				// when tough.
				if (isTough) {
					enqueueCommand(MowAction(75))
					enqueueCommand(PlayAnimationCommand("mow/mow_sweat"))
					enqueueCommand(MowAction(75))
				} else {
					enqueueCommand(MowAction(150))
				}
			}
		}
	}

	override fun doFinish() {
		super.doFinish()
		taskQueue.unsubscribe(this)
		// Hidden after the base finish so the prop is not left attached once the scene ends.
		setMowerVisible(false)
	}

	override fun onStart() {
		super.onStart()
		loadProp("mower", "animation", 1f)
	}

	override fun doStart() {
		props.setEnabled(true)
		skeletonActor.setSpeedProvider { name, f -> mowSpeedFor(this, name, f) }
		// Work point lies on the line between points 0 and 2, a random 0.4 to 0.6 of the way from
		// point 0; target is its offset from point 0, as spawnAt and the move below take it.
		val t = 0.4f + 0.2f * scope.nextFloat()
		var target = navigation.getPoint(0).position
		val toCam = navigation.getPoint(2).position
		target = toCam.sub(target).scale(t)
		// With flag 1 the actor is placed there directly; otherwise roughly one start in five
		// first plays the forgot-something intro.
		if (hasFlag(1)) {
			spawnAt(0, target.x())
			faceDirection(2)
		} else {
			if (scope.nextInt(5) == 0) {
				queueIntro()
			}
			enqueueCommand(ShowMowerAction(true))
			prepareWalk()
			if (grandpaState.needsStretch() && !props.hasProps()) {
				enqueueCommand(StretchAction())
			}
			val task = MoveTask(0, MoveTask.MoveMode.MOVE_OFFSET)
			task.setOffset(Vector2(target.x()))
			enqueueCommand(task)
			enqueueCommand(ScriptSpineActor.TurnCommand(2))
		}
		super.doStart()
		// Subscribed after the base start; doFinish unsubscribes, so rain only matters while the
		// scene runs.
		taskQueue.subscribe("rain", this)
	}

	override fun doTick(dt: Long) {
		super.doTick(dt)
	}

	override fun getRotationAnim(walkAnim: String, directional: Boolean): String? {
		when (walkAnim) {
			"mow/mow", "mow/mow_sweat" -> return if (directional) "mow/rotation" else null
			"mow/mow_finish2", "mini_scene/forgot_something" -> return if (directional) "rotation/0" else null
		}
		return super.getRotationAnim(walkAnim, directional)
	}

	override fun getTransitionDuration(cur: String, next: String): Float {
		if (CollectionUtils.listOf("mow/mow_finish2").contains(cur)) return 0.1f
		if (CollectionUtils.listOf("mow/mow_start2").contains(next)) return 0f
		return super.getTransitionDuration(cur, next)
	}


	companion object {
		// While mowing, the actor only moves during the push phase of the mow cycle.
		private fun mowSpeedFor(self: MowScene, name: String, f: Float): Float {
			val cur = self.spineObject.getState().getCurrent(0)
				?: throw IllegalStateException("Required value was null.")
			val trackDuration = cur.getTrackDuration()
			val trackTime = cur.getTrackTime()
			// Phase is the fraction of the current mow cycle, wrapped into 0..1 by the modulo so
			// looping tracks keep working; e.g. trackTime 3.3 over duration 1.5 gives 0.2.
			val phase = trackTime / trackDuration % 1f
			return when (name) {
				"mow/mow" -> {
					// Outside this window the mower is pulled back, so speed is zero and the actor
					// stands still.
					if (0.59574467f <= phase && phase <= 0.85106385f) {
						self.skeletonActor.baseSpeed * 0.4f
					} else 0f
				}

				else -> Float.NaN
			}
		}
	}
}

// Names this scene calls script members by.
private fun ActionTask.markFinished() = finish()

private val care.GrandpaNeeds.toughness get() = energy()

private val app.spine.actor.SpineLandscapeActor.activeAnimations get() = trackNames

private val app.spine.actor.SpineLandscapeActor.baseSpeed get() = walkSpeed

/** Ground speed now: the speed provider's value, or the walk speed where it gives none. */
private val app.spine.actor.SpineLandscapeActor.speed get() = getSpeed(walkSpeed).let { if (it.isNaN()) walkSpeed else it }

private fun app.spine.actor.SpineLandscapeActor.setSpeedProvider(f: (String, Float) -> Float) = setSpeedFunction(f)

private fun app.scene.CameraController.accelerate(v: Vector2, force: Float, dt: Float) = approach(math.Vector3(v.x, 0f, v.y), force, dt)

/** The facing of the actor the command drives. */
private val ActionTask.direction get() = getScript().direction2
