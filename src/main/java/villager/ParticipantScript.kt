package villager

import app.dog.WalkToTargetScript
import app.scene.ScriptSpineActor
import app.scene.ScriptTargetBase

/**
 * Runs one actor's part of a shared scene or place activity: the villager comes out to the part's
 * place, then the part's task runs as this script's child, and the script finishes with it. With
 * setWaitPartner(true) the part starts only once a partner's waiting script has started too, so
 * both begin together.
 */
class ParticipantScript(private val part: ScriptTargetBase) : ScriptSpineActor("participant") {
    private var waitPartner = false

    fun setWaitPartner(wait: Boolean) {
        waitPartner = wait
    }

    override fun onStart() {
        super.onStart()
        // First the villager comes out of the house, if inside, and walks to the part's place and facing.
        if (!actor.isVisible) enqueueCommand(HouseTransition.HomeOutState())
        add(WalkToTargetScript(part))
        if (!waitPartner) return begin()
        // Only a running script counts; one that has stopped but is still listed is passed over.
        val partner = waiting.firstOrNull { it.isRunning && it !== this }
        // Cleared either way: at most one script waits at a time, and a matched pair is never
        // matched again.
        waiting.clear()
        if (partner == null) {
            waiting.add(this)
        } else {
            // The partner starts first, so both parts begin within this one call.
            partner.begin()
            begin()
        }
    }

    private fun begin() {
        // The part's task takes this script's flags (the scene's variant), as the other pending walks do.
        add(part.createTask(skeletonActor).also { (it as ScriptSpineActor).flags = flags }) { finish() }
    }

    // The queue stays empty while the script waits for its partner.
    override fun onResetHook() {}

    override fun doFinish() {
        // A waiter that ends before a partner comes must not be started by a later one.
        waiting.remove(this)
        super.doFinish()
    }

    companion object {
        /**
         * Shared by all instances, so any two waiting scripts are paired, whatever their scene.
         */
        private val waiting = ArrayList<ParticipantScript>()
    }
}
