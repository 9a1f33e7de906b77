package actors

import app.scene.ScriptSpineActor
import host.VillageHost
import host.VillageLog
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.Assertions.assertTrue

/** A started village whose log is captured, given to [test] and closed after it. */
fun village(season: String, precipitation: String = "no", test: (VillageHost, VillageLog) -> Unit) =
    VillageLog().use { log ->
        val host = VillageHost(season = season, precipitation = precipitation).start()
        // One second of frames before the test, so the start-up scripts have begun.
        host.advance(1.0)
        test(host, log)
        host.finish()
    }

fun VillageHost.actor(name: String) = actors().first { it.name == name }

/**
 * Runs [action] and waits for the next script of actor [actorName] (one of [names], any when empty;
 * with [current] the one running now counts too) to start and end on its own; checks its
 * "run script"/"finish script" lines and returns it.
 */
fun VillageHost.runsToEnd(
    log: VillageLog, actorName: String, vararg names: String, current: Boolean = false, eachFrame: () -> Unit = {}, action: () -> Unit,
): ScriptSpineActor {
    val actor = actor(actorName)
    // The script already running is not taken for the new one unless current is set.
    val before = if (current) null else actor.currentScript
    // With current the whole log is searched, since its run line may predate the call.
    val from = if (current) 0 else log.lines.size
    action()
    var script: ScriptSpineActor? = null
    advance(180.0) {
        eachFrame()
        val s = actor.currentScript as? ScriptSpineActor
        // The first matching script is kept; later scripts are not checked.
        if (script == null && s != null && s !== before && (names.isEmpty() || s.scriptId in names)) script = s
        // Frames stop as soon as the kept script has finished.
        script?.isFinished == true
    }
    val s = script ?: fail("no script ${names.toList()} started for $actorName")
    assertTrue(s.isFinished, "${s.scriptId} did not finish for $actorName")
    assertFalse(s.isCancelled, "${s.scriptId} was cancelled for $actorName")
    val run = log.indexOf("run script: ${s.scriptId} for $actorName", from)
    // The finish line must come after the run line of the same script.
    assertTrue(run >= 0 && log.indexOf("finish script: ${s.scriptId} for $actorName", run) > run, "no run/finish lines for ${s.scriptId}")
    return s
}
