package app.scene

/**
 * Follows the pig of grandpa's "scene_pig2" home-in: the pig shows at the door only while its
 * door animation plays and hides itself when that completes. cancel() ends the scene early (the
 * part is detached before the animation ends), so the pig is not left standing at the door.
 */
class Pig2Listener(private val life: VillageLifePart) {
    fun cancel() {
        val pig = life.pig
        // Nothing to do if the pig is gone or has already hidden itself.
        if (pig.isDisposed || !pig.isVisible) return
        // Clearing the track stops the door clip before it can complete.
        pig.spineObject.state.clearTrack(0)
        pig.isVisible = false
    }
}
