package app.village.cat

import animal.behavior.Animal
import animal.behavior.AnimalWalkScript
import app.landscape.LandscapeView
import app.scene.ScriptSpineActor
import rs.lib.mp.gl.actor.ActorScript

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
        // Hidden until a script runs it (runScript): the second cat only shows up for fights.
        isVisible = false
    }

    override val lookAnimation: String
        get() = "walk/tracks/look_face"

    /**
     * The walk script's callback updates the cat's placement, so it starts from a fresh spot.
     */
    override fun createWalkScript(): AnimalWalkScript = ScriptCatWander { it.updatePlacement() }

    /** A cat in view goes on from where it stands; one out of view or not yet shown is placed anew. */
    override fun createLifeScript(): ScriptSpineActor = if (isInView) ScriptCatWander() else createWalkScript()

    /** A cat shows up when a script runs it: the first cat's life, the second cat's walk into a fight. */
    override fun runScript(script: ActorScript, onFinish: ((ActorScript) -> Unit)?) {
        // Made visible before the script starts, so a cat that was hidden shows for its first
        // frame.
        isVisible = true
        super.runScript(script, onFinish)
    }

    /**
     * Idle time runs as its own script, separate from the wander and walk scripts.
     */
    override fun createIdleScript(): ScriptSpineActor = IdleScript()
}
