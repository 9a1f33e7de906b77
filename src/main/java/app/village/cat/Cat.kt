package app.village.cat

import animal.behavior.Animal
import animal.behavior.AnimalWalkScript
import app.landscape.LandscapeView
import app.scene.ScriptSpineActor

/**
 * The village cat; the landscape has two (the second one only shows up for fights). Its life is
 * ScriptCatWander.
 */
class Cat(view: LandscapeView) : Animal(view) {
    /** When the cat last started idling (a bench visit or a drink); gates the next visit. */
    var idleTime = 0L

    init {
        setInitialAnimation("walk/0")
        name = "cat"
        setAssetName("cat")
        setAtlasName("cat")
        setTextureNames(arrayOf("cat.skel"))
        flipState = 2
        scale = 0.09374999f
        walkSpeed = 110f
        runSpeed = 380f
        setIdleRange(1000L..4000L)
    }

    fun start() {
        startNextScript()
    }

    override val lookAnimation: String
        get() = "walk/tracks/look_face"

    override fun createAnimationController(): AnimalWalkScript = ScriptCatWander { it.updatePlacement() }

    override fun createIdleScript(): ScriptSpineActor = IdleScript()
}
