package pig

import app.landscape.LandscapeView
import app.spine.actor.SpineLandscapeActor

/**
 * The pig. It has no life of its own: it stays hidden until one of grandpa's scenes (the door
 * scene, the pig chase) shows it, places it and plays its clips.
 */
class PigActor(view: LandscapeView) : SpineLandscapeActor(view) {
    init {
        name = "pig"
        setAssetName("pig")
        setAtlasName("pig")
        setTextureNames(arrayOf("pig.skel"))
        setInitialAnimation("run")
        scale = 0.1f
        // The pig stays hidden until a scene shows it.
        isVisible = false
    }
}
