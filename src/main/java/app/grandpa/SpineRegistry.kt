package app.grandpa

import rs.lib.mp.spine.SpineObject

/**
 * Spine objects that are put straight into the scene rather than owned by an actor (the snowman).
 * They are kept here until disposed, so they can be found and reset together.
 */
object SpineRegistry {
    private val objects = ArrayList<SpineObject>()

    /** Drops disposed objects and puts [spine] into its setup pose before it is shown. */
    fun prepare(spine: SpineObject) {
        // Pruning on each prepare keeps disposed objects from piling up in the list.
        objects.removeAll { it.isDisposed }
        spine.skeleton.setToSetupPose()
    }

    fun register(spine: SpineObject) {
        // Registering an object twice still leaves one entry.
        if (spine !in objects) objects.add(spine)
    }
}
