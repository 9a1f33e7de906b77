package app.horse

import horse.HorseScript

/**
 * The horse walks across the far field, small and behind the village. The action name is the
 * base clip the horse walks with ("walk" unless set).
 */
class FarWalkScript(kind: Int) : HorseScript(kind, true) {
    override val pathZ = FAR_Z

    private var actionName = "walk"

    /**
     * The name is read only in onStart, so a change made after the script starts shows from its
     * next start.
     */
    fun setActionName(name: String) {
        actionName = name
    }

    override fun onStart() {
        super.onStart()
        skeletonActor.setBaseAnimation(actionName)
    }

    companion object {
        const val FAR_Z = 1900f
    }
}
