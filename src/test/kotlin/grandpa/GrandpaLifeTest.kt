package grandpa

import actors.actor
import actors.village
import app.scene.ScriptSpineActor
import host.VillageHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The turns scene, the snowman he builds and his needs over a long run (issue 14). */
class GrandpaLifeTest {
    @Test
    fun `turns plays the walk's turn clip at each end of the route`() = village("summer") { host, _ ->
        val grandpa = host.life.grandpa
        host.life.runCommand("turns")
        val turnsAt = ArrayList<Float>()
        var last: String? = null
        host.advance(120.0) {
            val clip = grandpa.spineObject.state.getCurrent(0)?.getAnimationName()
            if (clip == "walk/turn" && last != clip) turnsAt.add(grandpa.worldX)
            last = clip
            (grandpa.script as? ScriptSpineActor)?.scriptId != "grandpa_turns" && turnsAt.isNotEmpty()
        }
        // Node 5 (x 200) and node 13 (x -250).
        assertEquals(listOf(200f, -250f), turnsAt)
    }
}
