/*
 * Schedules the tractor's drives. After start(), tick counts a random rest down while no script
 * runs, then runs a TractorScript. When that script finishes, a new rest is drawn and every
 * callback queued by whenFree runs once. Before start() it never drives.
 */
package tractor

import app.landscape.LandscapeView
import app.spine.actor.SpineLandscapeActor
import rs.core.task.AsyncTask
import kotlin.random.Random

/**
 * The neighbour's tractor: once started, it drives along the road now and then (a TractorScript
 * after a pause); callers waiting in whenFree run between two drives.
 */
class TractorActor(view: LandscapeView) : SpineLandscapeActor(view) {
    private val freeCallbacks = ArrayList<() -> Unit>()
    private var started = false
    private var restLeft = 0L

    init {
        name = "tractor"
        setAssetName("tractor")
        setAtlasName("tractor")
        setTextureNames(arrayOf("tractor.skel"))
        setInitialAnimation("drive/0")
        scale = 0.2f
        walkSpeed = 160f
        isVisible = false
    }

    fun start() {
        started = true
        // nextLong leaves out the upper bound, so the first rest is 5000 to 19999 ms.
        restLeft = Random.nextLong(FIRST_REST.first, FIRST_REST.last)
    }

    fun whenFree(callback: () -> Unit) {
        if (currentScript == null) callback() else freeCallbacks.add(callback)
    }

    override fun doScriptFinish(script: AsyncTask) {
        restLeft = Random.nextLong(REST.first, REST.last)
        // The list is copied and cleared before any callback runs, so callbacks added meanwhile
        // are not run in this loop.
        val callbacks = freeCallbacks.toList()
        freeCallbacks.clear()
        callbacks.forEach { it() }
    }

    override fun tick(delta: Long) {
        super.tick(delta)
        if (!started || isDisposed || currentScript != null) return
        // For example, a 6000 ms rest with 16 ms ticks ends on the 375th idle tick.
        restLeft -= delta
        if (restLeft <= 0) runScript(TractorScript())
    }

    companion object {
        private val FIRST_REST = 5000L..20000L
        private val REST = 20000L..60000L
    }
}
