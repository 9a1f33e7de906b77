/*
 * Binds two actor scripts into one joint script. They can be built from landscape actors, whose
 * current scripts are resolved in `start`, or from the scripts directly. `start` links each actor
 * to the other, calls `onBegin`, injects the two think functions and subscribes to both finish
 * signals, so that whichever actor ends first finishes the pair. `finish` undoes these links once,
 * and `start` must run before it.
 */
package app.dog

import app.spine.actor.SpineLandscapeActor
import rs.core.task.AsyncTask
import app.scene.ScriptSpineActor
import rs.core.task.TaskEvent

abstract class TwoActorScript {
    private var actorA: SpineLandscapeActor? = null
    private var actorB: SpineLandscapeActor? = null
    private var startMode: StartMode = StartMode.BOTH
    private var finished = false
    /**
     * Left unset by the actor-based constructor until `start`; reading them earlier throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var a: ScriptSpineActor
    lateinit var b: ScriptSpineActor

    constructor(actorA: SpineLandscapeActor, actorB: SpineLandscapeActor) {
        this.actorA = actorA
        this.actorB = actorB
    }

    constructor(scriptA: ScriptSpineActor, scriptB: ScriptSpineActor, startMode: StartMode) {
        this.a = scriptA
        this.b = scriptB
        this.startMode = startMode
    }

    abstract fun thinkingA(script: ScriptSpineActor)
    abstract fun thinkingB(script: ScriptSpineActor)
    protected open fun onFinished() {}
    protected open fun onBegin() {}
    fun isFinished(): Boolean {
        return finished
    }

    fun finish() {
        // finish may run only once; the onFinishSignal handlers check finished before calling it.
        check(!finished)
        finished = true
        a.skeletonActor.setPseudoZ(Float.NaN)
        b.skeletonActor.setPseudoZ(Float.NaN)
        if (a.skeletonActor.hasPartner()) {
            a.skeletonActor.detachPartner()
        }
        if (b.skeletonActor.hasPartner()) {
            b.skeletonActor.detachPartner()
        }
        onFinished()
        // The same function reference that was injected in start() is removed here
        // Visited state, queue and restart are undone only if the injected think step was still
        // present.
        if (a.removeAi(::thinkingA)) {
            a.visitedStates.remove(b)
            a.scriptController.clear()
            if (a.restartable) {
                a.scriptController.cancelCurrent()
            }
        }
        if (b.removeAi(::thinkingB)) {
            b.visitedStates.remove(a)
            b.scriptController.clear()
            if (b.restartable) {
                b.scriptController.cancelCurrent()
            }
        }
    }

    open fun start() {
        val firstActor = actorA
        val secondActor = actorB
        // Only the actor-based constructor fills both fields, so scripts passed to the other
        // constructor are kept as they are.
        if (firstActor != null && secondActor != null) {
            a = firstActor.getCurrentScript() as ScriptSpineActor
            b = secondActor.getCurrentScript() as ScriptSpineActor
        }
        // Earlier visited entries are dropped, so each actor's visited state holds only its
        // partner.
        a.visitedStates.clear()
        b.visitedStates.clear()

        a.visitedStates.add(b)
        b.visitedStates.add(a)

        onBegin()

        a.injectAi(::thinkingA)
        b.injectAi(::thinkingB)

        // A finish from either actor ends the pair; the guard in each handler keeps `finish` from
        // running twice.
        a.onFinishSignal.subscribe { onActorAFinished(this, it) }
        b.onFinishSignal.subscribe { onActorBFinished(this, it) }

        // Picks whose queued commands are cleared and whose current task is cancelled so the
        // injected think steps take over; `NONE` leaves both actors running as they were.
        when (startMode) {
            StartMode.BOTH -> {
                a.scriptController.clear()
                b.scriptController.clear()
                a.scriptController.cancelCurrent()
                b.scriptController.cancelCurrent()
            }
            StartMode.A -> {
                a.scriptController.clear()
                a.scriptController.cancelCurrent()
            }
            StartMode.B -> {
                b.scriptController.clear()
                b.scriptController.cancelCurrent()
            }
            StartMode.NONE -> {}
        }
    }

    companion object {
        private fun onActorBFinished(twoActorScript: TwoActorScript, it: TaskEvent) {
            if (!twoActorScript.finished) {
                twoActorScript.finish()
            }
        }

        private fun onActorAFinished(twoActorScript: TwoActorScript, it: TaskEvent) {
            if (!twoActorScript.finished) {
                twoActorScript.finish()
            }
        }
    }

    enum class StartMode {
        BOTH, A, B, NONE
    }
}
