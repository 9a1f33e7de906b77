package dog

import actors.village
import common.DebugFlags
import host.VillageHost
import host.VillageLog
import kotlinx.serialization.json.JsonObject
import level.LevelInfo.LevelId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The dog's own life from the start: its entrance from the road, the levels, a bone's round trip. */
class DogLifeTest {
    @Test
    fun `the dog enters from the road, then its life shows it on the village's levels`() = village("summer") { host, _ ->
        val dog = host.life.dog
        // The dog's first level is the road, and it stands on that level's ground z.
        assertEquals(LevelId.ROAD, dog.levelId)
        assertEquals(host.life.stageHelper.findLevel(LevelId.ROAD).z, dog.worldZ)
        val shown = HashSet<LevelId>()
        // advance stops once the block returns true, so this ends as soon as the dog has been in
        // view on three different levels.
        host.advance(1200.0) { if (dog.isInView) shown += dog.levelId; shown.size > 2 }
        assertTrue(shown.size > 2, "the dog was shown only on $shown")
    }

    /** A village whose actors are not started (test mode): only what the test starts runs, no scene of grandpa's takes the dog. */
    private fun unstarted(info: Map<String, String> = emptyMap()): VillageHost {
        // Test mode is set only while the host is built, started and run for one second.
        DebugFlags.isTest = true
        // The finally block clears the flag even if the start throws.
        return try { VillageHost(info = info).start().also { it.advance(1.0) } } finally { DebugFlags.isTest = false }
    }

    @Test
    fun `the bone command's demo digs stand on their level's ground line`() = VillageLog().use {
        val host = unstarted()
        val dog = host.life.dog
        repeat(8) {
            // Checked as the demo places the dog: the chest's dig spot lies at the viewport's left
            // edge, and once the dog is out of view the demo ends and the dog's life places it anew.
            host.life.runCommand("bone")
            // Every demo dig must leave the dog exactly on its current level's ground z.
            assertEquals(dog.levelInfo().z, dog.worldZ, "a dig on ${dog.levelId} off its ground line")
            host.advance(0.1)
        }
        host.finish()
    }

    @Test
    fun `a bone in the landscape info is dug up on its level's ground, then buried and written back`() = VillageLog().use {
        // A bone is already buried at x 100 on the road level before the dog starts.
        val host = unstarted(mapOf("bone" to """{"x":100,"level":"road"}"""))
        val dog = host.life.dog
        dog.start()
        assertTrue(host.advance(7200.0) { dog.isHoldingBone() }, "the dog did not dig the bone up")
        assertEquals(host.life.stageHelper.findLevel(LevelId.ROAD).z, dog.worldZ)
        // The dog digs within 45 units of the bone's x.
        assertEquals(100f, dog.worldX, 45f)
        // While the dog holds the bone, the bone entry is gone from the landscape info.
        assertNull(dog.landscapeInfo.getJson("bone"))
        assertTrue(host.advance(1200.0) { !dog.isHoldingBone() }, "the dog kept the bone")
        // Once the bone is buried again, its entry is written back with the dog's level and an x
        // within 45 units of the dog.
        val bone = DogActor.BoneData(dog.landscapeInfo.getJson("bone") as JsonObject)
        assertEquals(dog.levelId, bone.levelId)
        assertEquals(dog.worldX, bone.x, 45f)
        host.finish()
    }
}
