package app.dog

import app.spine.actor.SpineLandscapeActor
import rs.core.task.AsyncTask
import app.scene.ScriptSpineActor
import rs.core.task.TaskEvent

/**
 * Pairs two actor scripts. Each one's think step is replaced by thinkingA or thinkingB from
 * start() until finish().
 */
abstract class TwoActorScript {
    private var actorA: SpineLandscapeActor? = null
    private var actorB: SpineLandscapeActor? = null
    private var startMode: StartMode = StartMode.BOTH
    private var finished = false
    lateinit var a: ScriptSpineActor
    lateinit var b: ScriptSpineActor

    /**
     * Actors given here are turned into their current scripts when start() runs.
     */
    constructor(actorA: SpineLandscapeActor, actorB: SpineLandscapeActor) {
        this.actorA = actorA
        this.actorB = actorB
    }

    /**
     * With this constructor the scripts are used directly and startMode picks which controllers
     * restart at once.
     */
    constructor(scriptA: ScriptSpineActor, scriptB: ScriptSpineActor, startNow: StartMode) {
        this.a = scriptA
        this.b = scriptB
        this.startMode = startNow
    }

    abstract fun thinkingA(script: ScriptSpineActor)
    abstract fun thinkingB(script: ScriptSpineActor)
    protected open fun onFinished() {}
    protected open fun onBegin() {}
    fun isFinished(): Boolean {
        return finished
    }

    fun finish() {
        // finish may run only once; the ready-signal handlers check finished before calling it.
        check(!finished)
        finished = true
        var script = a
        // NaN clears the pseudo Z set for the scene.
        script.getSkeletonActor().setPseudoZ(Float.NaN)
        script = b
        script.getSkeletonActor().setPseudoZ(Float.NaN)
        script = a
        if (script.getSkeletonActor().hasPartner()) {
            a.getSkeletonActor().detachPartner()
        }
        script = b
        if (script.getSkeletonActor().hasPartner()) {
            b.getSkeletonActor().detachPartner()
        }
        onFinished()
        // The same function reference that was injected in start() is removed here
        script = a
        // Visited state, queue and restart are undone only if the injected think step was still
        // present.
        if (script.removeAi(::thinkingA)) {
            a.getVisitedStates().remove(b)
            a.getScriptController().flushQueue()
            script = a
            if (script.restartable) {
                a.getScriptController().startCurrent()
            }
        }
        script = b
        if (script.removeAi(::thinkingB)) {
            b.getVisitedStates().remove(a)
            b.getScriptController().flushQueue()
            script = b
            if (script.restartable) {
                b.getScriptController().startCurrent()
            }
        }
    }

    open fun start() {
        val firstActor = actorA
        val secondActor = actorB
        if (firstActor != null && secondActor != null) {
            val currentScript = firstActor.getCurrentScript()
            a = currentScript as ScriptSpineActor
            b = secondActor.getCurrentScript() as ScriptSpineActor
        }
        // Each actor's visited set is cleared and then holds only its partner.
        a.getVisitedStates().clear()
        b.getVisitedStates().clear()

        a.getVisitedStates().add(b)
        b.getVisitedStates().add(a)

        onBegin()

        a.injectAi(::thinkingA)
        b.injectAi(::thinkingB)

        // When either actor signals ready, the whole pair is finished.
        a.readySignal.subscribe { onActorAFinished(this, it) }
        b.readySignal.subscribe { onActorBFinished(this, it) }

        when (startMode) {
            // NONE leaves both controllers untouched so the caller can start them later.
            StartMode.BOTH -> {
                a.getScriptController().flushQueue()
                b.getScriptController().flushQueue()
                a.getScriptController().startCurrent()
                b.getScriptController().startCurrent()
            }
            StartMode.A -> {
                a.getScriptController().flushQueue()
                a.getScriptController().startCurrent()
            }
            StartMode.B -> {
                b.getScriptController().flushQueue()
                b.getScriptController().startCurrent()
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
