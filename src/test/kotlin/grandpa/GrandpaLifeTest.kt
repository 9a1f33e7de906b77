/*
 * Runs grandpa's life in normally started villages and follows it through his clips, positions and
 * logged scripts. The turns test records his x each time the turn clip begins and expects one turn
 * at each end of the route. The snowman test carries the build timestamp from one village into the
 * persistent data of a second one before it starts. The long run lets 2400 s pass first, then
 * requires enough different scripts in the next 1200 s for both seasons.
 */
package grandpa

import actors.actor
import actors.village
import app.scene.ScriptSpineActor
import host.VillageHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The turns scene, the snowman he builds and his needs over a long run. */
class GrandpaLifeTest {
    @Test
    fun `turns plays the walk's turn clip at each end of the route`() = village("summer") { host, _ ->
        val grandpa = host.life.grandpa
        host.life.runCommand("turns")
        val turnsAt = ArrayList<Float>()
        var last: String? = null
        // The wait ends once grandpa_turns is no longer his script and at least one turn was seen.
        host.advance(120.0) {
            val clip = grandpa.spineObject.state.getCurrent(0)?.getAnimationName()
            // Comparing with last records a turn only on the frame the clip begins, so a clip
            // spanning many frames counts once.
            if (clip == "walk/turn" && last != clip) turnsAt.add(grandpa.worldX)
            last = clip
            (grandpa.currentScript as? ScriptSpineActor)?.scriptId != "grandpa_turns" && turnsAt.isNotEmpty()
        }
        // Node 5 (x 200) and node 13 (x -250).
        assertEquals(listOf(200f, -250f), turnsAt)
    }

    @Test
    fun `the snowman he builds stands there on the next start`() {
        // Carried out of the first village so the second can start with it.
        var built = 0L
        village("winter") { host, log ->
            host.life.runCommand("snowman")
            assertTrue(host.advance(120.0) { host.actor("grandpa").spineObject.state.getCurrent(0)?.getAnimationName() == "snowman/build" })
            val grandpa = host.actor("grandpa")
            // Exact match: he must build at x -760, z 930.
            assertEquals(listOf(-760f, 930f), listOf(grandpa.worldX, grandpa.worldZ), "not at the snowman's spot 8")
            assertTrue(host.advance(120.0) { log.has("finish script: grandpa_snowman for grandpa") })
            built = host.landscape.getPersistentData().getTimestamp("snowman_build_timestamp")
            assertTrue(built > 0L, "build time not recorded")
        }
        // The timestamp is written before start, so the village sees it while starting.
        val host = VillageHost(season = "winter").apply { landscape.getPersistentData().setTimestamp("snowman_build_timestamp", built) }.start()
        val snowman = host.actor("snowman_spn")
        assertTrue(snowman.isVisible && snowman.worldX == -670f, "no snowman by spot 8")
        host.finish()
    }

    @Test
    fun `over an hour his needs recover and his own life stays varied`() {
        for (season in listOf("summer", "winter")) village(season) { host, log ->
            host.advance(2400.0)
            val from = log.lines.size
            host.advance(1200.0)
            // Entries keep their " for grandpa" suffix, matching the outing names below.
            val ran = log.lines.drop(from).filter { "run script: " in it && it.endsWith(" for grandpa") }.map { it.substringAfter("run script: ") }.toSet()
            // Angry he only shakes his fist or fetches the gun, besides the outings; in summer the chickens take most picks.
            val outings = setOf("grandpa_single_action", "participant", "grandpa_visit", "go_home", "dog_eats_sausage").map { "$it for grandpa" }
            // At least one script outside the outings, and at least 8 distinct scripts in winter
            // or 6 in summer.
            assertTrue((ran - outings).isNotEmpty() && ran.size >= if (season == "winter") 8 else 6, "$season: $ran")
        }
    }
}
