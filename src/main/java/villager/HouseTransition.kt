package villager

import app.command.ActionTask
import app.command.DelayCommand
import app.command.EndEvent
import app.scene.ScriptSpineActor
import util.DirectionUtils

/**
 * The door states of a villager's script: coming out of the house and going back in. The actor's
 * clip and the door's clip play together, paired so the door follows the actor.
 */
object HouseTransition {
    /** The navigation node in front of the house door. */
    const val DOOR_NODE = 2

    abstract class DoorState : ActionTask() {
        protected var preset: Pair<String, String>? = null
            private set
        private var minTime = 0f
        private var elapsed = 0f
        /**
         * Throws ClassCastException if the script's actor is not a Villager.
         */
        val villager: Villager get() = getScript().skeletonActor as Villager

        fun setAnimations(animations: Pair<String, String>) = apply { preset = animations }

        /** The state lasts at least this many seconds of scene time, even if the clip is shorter. */
        fun setMinDuration(seconds: Float) = apply { minTime = seconds }

        override fun onStart() {
            // Every door state starts at the door node, wherever the actor stood before.
            val door = villager.life.navigation.getNode(DOOR_NODE).getPosition()
            villager.setWorldPositionXZ(door)
            villager.isVisible = true
            onEnter()
        }

        abstract fun onEnter()

        /** Plays the actor's clip on track 0 with the door's clip tied to it. */
        protected fun play(animations: Pair<String, String>) {
            // Track 0 is replaced, not queued, so any clip left there is cut off.
            val entry = getScript().task.setAnimation(0, animations.first, false)
            val doorEntry = villager.life.doorController.animate(animations.second, getScript().timeScale)
            // Paired only when the door has a clip for this name; otherwise the actor's clip plays
            // on its own.
            if (doorEntry != null) getScript().trackedEntries.add(Pair(entry, doorEntry))
            villager.life.doorController.play("idle", 1f, true)
        }

        override fun update(dt: Float) {
            // Counted in scene time: at timeScale 2, a minimum of 3 s passes after 1.5 s of dt.
            elapsed += dt * getScript().timeScale
            // Until the minimum has passed, updateAnimation is not called, so onDone can't fire
            // early.
            if (elapsed >= minTime) updateAnimation(0, dt) { onDone() }
        }

        protected open fun onDone() {}
    }

    /** Home-out: he appears in the door and steps out. */
    open class HomeOutState : DoorState() {
        override fun getName() = "homeOut"

        override fun onEnter() {
            villager.direction = DirectionUtils.RIGHT
            // A pair given by setAnimations wins over variant 0 of his home-out.
            play(preset ?: villager.getHomeOutAnimation(0))
        }
    }

    /** Home-in: he enters the house and is hidden at the door until his next script or step. */
    open class HomeInState : DoorState() {
        override fun getName() = "homeIn"

        private var looping = true

        /** With looping off the home-in plays once as set, without a door scene. */
        fun setLooping(looping: Boolean) {
            this.looping = looping
        }

        /** Door scenes (another actor at the door) may play only without a preset entry. */
        fun isSceneAllowed() = looping && preset == null

        override fun onEnter() {
            villager.direction = DirectionUtils.LEFT
            play(preset ?: Pair("home_in", "open_home_in"))
        }

        override fun onDone() {
            villager.isVisible = false
            // Gone in mid-scene (to fetch something), he comes back out after the pause that follows.
            val queue = getScript().scriptController
            // Only while commands other than the end remain and none already brings him out, so he
            // never comes out twice.
            if (queue.hasCommand { it !is EndEvent } && !queue.hasCommand { it is HomeOutState }) {
                // Placed after a leading DelayCommand, so the pause runs before he reappears;
                // otherwise at the front.
                queue.insertCommands(if (queue.firstIfOfType(DelayCommand::class) != null) 1 else 0, listOf(HomeOutState()))
            }
        }
    }
}
