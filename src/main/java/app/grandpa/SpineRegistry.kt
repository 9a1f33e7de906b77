package app.grandpa

import rs.lib.mp.spine.SpineObject

/**
 * Spine objects that are put straight into the scene rather than owned by an actor (the snowman).
 * They are kept here until disposed, so they can be found and reset together.
 */
object SpineRegistry {
    private val objects = ArrayList<SpineObject>()

    /** Drops disposed objects and puts [obj] into its setup pose before it is shown. */
    fun prepare(obj: SpineObject) {
        objects.removeAll { it.isDisposed }
        obj.skeleton.setToSetupPose()
    }

    fun register(obj: SpineObject) {
        if (obj !in objects) objects.add(obj)
    }
}
