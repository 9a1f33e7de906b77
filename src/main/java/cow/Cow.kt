package cow

import animal.behavior.Animal
import animal.behavior.AnimalWalkScript
import app.landscape.LandscapeView

/**
 * The cow lives in the pasture behind the bench: it grazes, steps about and rests, one
 * CowScript after another.
 */
class Cow(view: LandscapeView) : Animal(view) {
    init {
        name = "cow"
        setAssetName("cow")
        setAtlasName("cow")
        setTextureNames(arrayOf("cow.skel"))
        setInitialAnimation(CowScript.GRAZE)
        scale = 0.12f
        walkSpeed = 25f
        // The pauses between its scripts last 1 to 4 s.
        setIdleRange(1000L..4000L)
        // It is placed only once loading is done, at the pasture point from the navigation.
        loadThen { setWorldPositionXZ(CowScript.pasture(life.navigation)) }
    }

    override val lookAnimation: String
        get() = "pasture/look"

    override fun createWalkScript(): AnimalWalkScript = CowScript()
}
