/*
 * Runs grandpa's debug commands in normally started villages and checks each one through the
 * captured log and his state afterwards. runsToItsEnd is the shared path. It marks the log before
 * the command, waits up to 300 s for the script's run line and another 300 s for its finish line.
 * It then requires him to be hidden, going home, or running a different script object. The other
 * tests cover where he mows, a scene begun while he is indoors, test_grandpa and whenFree, and
 * which scripts his life picks in rain.
 */
package grandpa

import host.VillageHost
import host.VillageLog
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.ScriptRequirements
import villager.Villager

/** Grandpa's debug commands, one test per family, and the rules of his own life. */
class GrandpaCommandsTest {
    /** Runs [command] in a fresh village; its script [id] must start, end and leave him home or free. */
    private fun runsToItsEnd(command: String, id: String, season: String = "summer") = VillageLog().use { log ->
        val host = VillageHost(season = season).start()
        host.advance(1.0)
        // His own script of the same id may be running: only lines after the command count.
        val from = log.lines.size
        host.life.runCommand(command)
        val grandpa = host.life.grandpa
        // Waits for the run line so the script object captured next is the one the command
        // started.
        host.advance(300.0) { log.indexOf("run script: $id for grandpa", from) >= 0 }
        val scene = grandpa.currentScript
        val started = log.indexOf("run script: $id for grandpa", from)
        // The && skips the finish wait entirely when no run line was found.
        val finished = started >= 0 && host.advance(300.0) { log.indexOf("finish script: $id for grandpa", started) > started }
        assertTrue(started >= 0 && finished, "$command: $id did not run to its end")
        // Afterwards he is home, on his way home, or free for his own life again.
        val current = grandpa.currentScript
        // Passes when he is not visible, is going home, or is running any script other than the
        // one captured at the start.
        assertTrue(!grandpa.isVisible || current is Villager.GoHomeScript || current !== scene, "$command: grandpa neither home nor free")
        host.finish()
    }

    @Test
    fun `short scenes walk out, play their clips and go home`() {
        for ((command, id) in listOf(
            "workout" to "grandpa_workout", "thinking" to "grandpa_thinking", "swim" to "grandpa_swim", "bench" to "grandpa_bench",
            "sunbathe" to "grandpa_sunbathe", "bucket" to "grandpa_bucket", "cup" to "grandpa_cup", "yoga" to "grandpa_yoga",
            "turns" to "grandpa_turns",
        )) runsToItsEnd(command, id)
        // These scenes need the winter village, so each runs with that season.
        for ((command, id) in listOf("ski" to "grandpa_ski", "skating" to "grandpa_skating", "snowman" to "grandpa_snowman")) {
            runsToItsEnd(command, id, "winter")
        }
    }

    @Test
    fun `work and play scenes run to their end`() {
        for ((command, id) in listOf(
            "scythe" to "grandpa_mow", "axe" to "grandpa_woodcutter", "spade" to "grandpa_digging", "tree" to "grandpa_apple_tree",
            "mushroom" to "grandpa_mushrooms", "kite" to "grandpa_kite", "pig_chase" to "grandpa_pig_pursuit",
            "tamburin" to "grandpa_shaman", "sleigh" to "grandpa_single_animation", "fish" to "grandpa_fishing",
        )) runsToItsEnd(command, id)
    }

    @Test
    fun `scythe - he mows between the walk graph's points 0 and 2`() = VillageLog().use {
        val host = VillageHost().start()
        host.advance(1.0)
        host.life.runCommand("scythe")
        val grandpa = host.life.grandpa
        var x = Float.NaN
        // x takes his position on the first frame of any mow/ clip, and the wait ends there.
        host.advance(300.0) {
            if (grandpa.spineObject.state.getCurrent(0)?.getAnimationName()?.startsWith("mow/") == true) x = grandpa.worldX
            !x.isNaN()
        }
        // minOf and maxOf make the check independent of which node lies further left.
        val (a, b) = listOf(0, 2).map { host.life.navigation.getNode(it).getPosition().x }
        assertTrue(x in minOf(a, b)..maxOf(a, b), "mows at x=$x, not between $a and $b")
        host.finish()
    }

    @Test
    fun `artist paints the tree and grandma`() {
        runsToItsEnd("artist", "grandpa_artist")
        // The command "2" must start the same artist script.
        runsToItsEnd("2", "grandpa_artist")
    }

    @Test
    fun `a scene started while he is in the house shows him from its first clip to its last`() = VillageLog().use {
        val host = VillageHost().start()
        val grandpa = host.life.grandpa
        host.advance(1.0)
        // Waits until he is indoors before the command, so the scene has to bring him out.
        assertTrue(host.advance(300.0) { !grandpa.isVisible }, "he never went in")
        // The kite scene never places him itself: he must come out of the door for it.
        host.life.runCommand("kite")
        // checkNotNull requires the command to set his script at once, without an advance.
        val scene = checkNotNull(grandpa.currentScript)
        val hiddenIn = HashSet<String>()
        assertTrue(host.advance(300.0) {
            val clip = grandpa.spineObject.state.getCurrent(0)?.getAnimationName() ?: ""
            // Hidden frames count as errors except during home_in clips.
            if (!grandpa.isVisible && !clip.startsWith("home_in")) hiddenIn.add(clip)
            scene.isFinished
        }, "the kite scene did not end")
        assertTrue(hiddenIn.isEmpty(), "hidden while playing $hiddenIn")
        host.finish()
    }

    @Test
    fun `test_grandpa starts one of his own scripts once he is free`() = VillageLog().use { log ->
        val host = VillageHost().start()
        host.advance(1.0)
        val grandpa = host.life.grandpa
        host.life.runCommand("test_grandpa")
        // Passes once the release request is cleared; the next line then needs a script to be
        // running.
        assertTrue(host.advance(300.0) { !grandpa.isReleaseRequested }, "test_grandpa never ran")
        assertTrue(grandpa.currentScript != null, "no script after test_grandpa")
        host.finish()
    }

    @Test
    fun `whenFree waits for the running script and holds his own life`() = VillageLog().use { log ->
        val host = VillageHost().start()
        host.advance(1.0)
        val grandpa = host.life.grandpa
        // whenFree must not call back at once while the cup script runs; it only sets the release
        // request.
        grandpa.playCup(1u)
        var freed = false
        grandpa.whenFree { freed = true }
        assertFalse(freed)
        assertTrue(grandpa.isReleaseRequested)
        assertTrue(host.advance(60.0) { freed }, "whenFree never ran")
        // Between the cup and the callback no script of his own started.
        val cupEnd = log.indexOf("finish script: grandpa_cup for grandpa")
        // drop(cupEnd) starts at the cup's finish line, so any run line for grandpa from there
        // until the end of the log fails the test.
        assertTrue(cupEnd >= 0 && log.lines.drop(cupEnd).none { "run script:" in it && it.endsWith("for grandpa") })
        host.finish()
    }

    @Test
    fun `in rain his own life picks only scripts allowed in rain`() = VillageLog().use { log ->
        val host = VillageHost(precipitation = "rain").start()
        host.advance(120.0)
        // Scripts with allowedInPrecipitation, plus four ids always allowed; visits and road
        // scripts are let through by prefix below.
        val allowed = ScriptRequirements.load().filterValues { it.allowedInPrecipitation }.keys + setOf("go_home", "participant", "walk_to_target", "dog_eats_sausage")
        val ran = log.lines.filter { it.contains("run script: ") && it.endsWith("for grandpa") }
            .map { it.substringAfter("run script: ").substringBefore(" for") }
        assertTrue(ran.isNotEmpty(), "he never went out")
        assertTrue(ran.all { it in allowed || it.startsWith("grandpa_visit") || it.startsWith("grandpa_road") }, "not allowed in rain: $ran")
        host.finish()
    }
}
