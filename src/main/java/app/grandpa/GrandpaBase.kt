package app.grandpa

import actor.ActorHelper
import app.spine.actor.SpineLandscapeActor
import model.GrandpaAnimations
import model.GrandpaNeeds
import task.ActionTask

/**
 * Common setup for grandpa scripts: no inertia, 0.6 scale, and shared transitions and umbrella
 * tasks.
 */
abstract class GrandpaBase(id: String) : ActorHelper(id) {
    init {
        landscapeActor().setInertiaMode(SpineLandscapeActor.InertiaMode.NO_INERTIA)
        setActorScale(0.6f)
    }

    private fun partner() = landscape().partnerActor()

    private fun follower() = landscape().followerActor()

    override fun getIntermediateAnimations(cur: String, next: String): Array<String>? {
        // Coming out of water or idle into walking goes through "walk/start"; any other next
        // animation gets no intermediate step.
        return if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") return arrayOf("walk/start")
            null
        } else if (GrandpaAnimations.idleAnimations().contains(cur)) {
            if (next == "walk/0") return arrayOf("walk/start")
            null
        } else {
            super.getIntermediateAnimations(cur, next)
        }
    }

    override fun onStart() {
        super.onStart()
        // Silences the follower and partner actions for the life of this script.
        follower().setOnAction { _ -> }
        partner().setOnAction { _ -> }
    }

    override fun getMoveAnimations(): Set<String> {
        return super.getMoveAnimations() + GrandpaAnimations.idleAnimations() + setOf(
            "run/run",
            "umbrella/start_left",
            "umbrella/end_left",
            "joy/joy_jump",
            "stretch"
        )
    }

    override fun onFinish() {
        super.onFinish()
        // On finish the follower is hidden and any umbrella attachment dropped, whichever task ran
        // last.
        follower().setVisible(false)
        attachments().remove(
            "umbrella"
        )
    }

    override fun canPlayHeadAnimation(baseAnim: String): Boolean {
        // No head animation over any "home" base animation.
        return if (baseAnim.startsWith("home")) {
            false
        } else super.canPlayHeadAnimation(baseAnim)
    }

    override fun getTransitionDuration(
        cur: String,
        next: String
    ): Float {
        // Closing the umbrella starts with no blend.
        return if (next == "umbrella/end_left") 0.0f else super.getTransitionDuration(
            cur,
            next
        )
    }

    /**
     * Throws ClassCastException if the actor is not a Grandpa.
     */
    val grandpa: Grandpa
        get() = actor() as Grandpa

    protected val grandpaState: GrandpaNeeds
        protected get() = grandpa.needs

    protected fun playUmbrellaAnimation() {
        playSlotAnimation(
            "umbrella",
            "animation",
            1.0f
        )
    }

    companion object {
        val headAnims: Array<String> = arrayOf(
            "head_3_2",
            "head_face",
            "head_face_back",
            "head_profil",
            "man_0006_ear",
            "man_0006_face",
            "man_0007_hare",
            "man_0008_head_shadow",
            "man_0009_head_back"
        )

        val nakedAnims: Array<String> = arrayOf(
            "naked_flowers",
            "naked_gray",
            "naked_strip"
        )
    }

    inner class UmbrellaOpenAction : ActionTask() {
        private val myName = "umbrellaOpen"

        override fun getName(): String {
            return myName
        }

        override fun update(globalTime: Float) {
            // The umbrella is attached once the opening animation is over
            updateAnimation(0, globalTime) {
                attachments().attach(
                    0,
                    0,
                    "umbrella",
                    null,
                    0.0f,
                    0.93f
                )
            }
        }

        override fun start() {
            actor().setVisible(true)
            animator().setAnimation(
                0,
                "umbrella/start_left",
                false,
                false
            )
        }
    }

    inner class UmbrellaCloseAction : ActionTask() {
        private val myName = "umbrellaClose"
        override fun getName(): String {
            return myName
        }

        override fun update(globalTime: Float) {
            updateAnimation(0, globalTime)
        }

        override fun start() {
            actor().setVisible(true)
            // Detached before the closing animation so it is not shown twice.
            attachments().remove("umbrella")
            animator().setAnimation(
                0,
                "umbrella/end_left",
                false,
                false
            )
        }
    }

    inner class StretchAction : ActionTask() {
        private val myName = "stretch"
        override fun getName(): String {
            return myName
        }

        override fun update(globalTime: Float) {
            updateAnimation(0, globalTime)
        }

        override fun start() {
            actor().setVisible(true)
            animator().setAnimation(
                0,
                "stretch",
                false,
                false
            )
        }
    }
}
