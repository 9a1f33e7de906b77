package grandma

import app.grandma.HerdFoodScript
import app.grandma.InstantMilkScript
import app.grandma.MonaScript
import app.landscape.LandscapeView
import rs.core.task.AsyncTask
import villager.Villager
import kotlin.random.Random

/**
 * Grandma: she lives in the house and now and then comes out on her own to feed the chickens,
 * milk the cow or sit on the bench; after each of her scripts she goes back in.
 */
class Grandma(view: LandscapeView) : Villager(view) {
    private var started = false
    private var scriptFlags = 0
    private var steps = 0

    init {
        name = "grandma"
        setAssetName("grandma")
        setAtlasName("grandma")
        setTextureNames(arrayOf("grandma.skel"))
        setInitialAnimation("idle/0")
        scale = 0.75f
        walkSpeed = 55f
        // Her idle pauses last 4 to 12 s.
        idleRange = 4000L..12000L
    }

    /** She can answer another villager when she is out and not busy. */
    val canInteract: Boolean
        get() = isVisible && currentScript == null && !hasActivity()

    /**
     * Until start() runs, updateFrame does nothing.
     */
    fun start() {
        started = true
    }

    /** Flags added to every script of her own life (the winter track sets them). */
    fun setScriptFlags(flags: Int) {
        scriptFlags = flags
    }

    /** She shows by the door (grandpa's door scene). */
    fun appear() {
        isVisible = true
    }

    /** Starts one of her own activities at once (no chickens to feed in winter: they stay in). */
    fun playActivity() {
        val winter = landscape.context.calendar().season() == "winter"
        // In winter the draw starts at 1, so HerdFoodScript is never chosen. Otherwise each of the
        // three comes with a chance of one in three.
        val script = when (Random.nextInt(if (winter) 1 else 0, 3)) {
            0 -> HerdFoodScript(Random.nextInt(2))
            1 -> InstantMilkScript(Random.nextInt(1, 4))
            else -> BenchActor()
        }
        // The script's own flags are kept, and the track's flags are added with or.
        script.flags = script.flags or scriptFlags
        runScript(script)
    }

    /** She comes out, looks at the viewer and goes back in. */
    fun lookAt() {
        runScript(object : GrandmaScript("look") {
            override fun onStart() {
                super.onStart()
                comeOut()
                addPlayAnimation("idle/look_at")
            }
        })
    }

    fun playMilk(rounds: Int) = whenFree {
        runScript(InstantMilkScript(rounds))
    }

    /** She poses for grandpa's portrait; [onPose] runs once she stands in place and waits for him. */
    fun playMona(variant: UInt, onPose: () -> Unit) = whenFree {
        // Variants above Int.MAX_VALUE turn negative in toInt().
        runScript(MonaScript(variant.toInt(), onPose))
    }

    override fun updateFrame(timeMs: Float) {
        // Her first step only begins an idle pause. Then, left outside with nothing to do she
        // goes in; inside she comes out now and then (the first time for sure).
        if (!started || steps++ == 0) return
        // steps is 2 only on her second call, so her first activity is certain. After that, each
        // call starts one with a chance of 3 in 10.
        if (isVisible) goHome() else if (steps == 2 || Random.nextFloat() < 0.3f) playActivity()
    }

    // A caller waiting in whenFree takes her as she stands; else she goes back in.
    override fun doScriptFinish(script: AsyncTask) {
        // GoHomeScript is left out so that going home never starts another trip home. After a
        // cancelled script or a pending release she stays where she is.
        if (!script.isCancelled && script !is GoHomeScript && !hasActivity() && !isReleaseRequested) goHome()
    }
}
