/*
 * Tests the village life part's lifecycle against a VillageHost. Weather changes go through
 * landscape.context.apply(), which the rain event, the storm clips and the tree react to. Other
 * tests cover the winter snowman flag, actors rebuilt under ignoreActors, the spines placed at
 * attach, pause and resume, and disposal on finish. Each test builds and finishes its own host.
 * Static flags are reset in finally, so they do not carry into other tests.
 */
package scene

import app.scene.VillageLifePart
import common.DebugFlags
import host.VillageHost
import host.VillageLog
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The life part's lifecycle and weather jobs. */
class LifePartTest {
    @Test
    fun `rain sets the rain event after 8 s, and stopping rain cancels it`() {
        val host = VillageHost(season = "summer", precipitation = "rain").start()
        val dispatcher = host.life.eventDispatcher
        // -1 means not fired; it is compared exactly below.
        var firedAt = -1.0
        dispatcher.addListener("rain") { firedAt = host.seconds }
        // The rain only becomes pending once the context is applied.
        host.landscape.context.apply()
        assertTrue(dispatcher.contains("rain"), "the rain is pending from the weather change on")
        host.advance(7.0)
        assertEquals(-1.0, firedAt, "fired before 8 s")
        host.advance(2.0)
        // Fired between 8 and 8.5 s of host time, after 7 s had passed with no event.
        assertTrue(firedAt in 8.0..8.5, "rain event at $firedAt s")
        host.landscape.context.weather.sky.precipitation.mode = "no"
        host.landscape.context.apply()
        assertFalse(dispatcher.contains("rain"))
        // A rain that stops within the 8 s never reaches the listeners.
        firedAt = -1.0
        host.landscape.context.weather.sky.precipitation.mode = "rain"
        host.landscape.context.apply()
        // 3 s of rain and then 10 s dry: the 8 s mark has passed, yet the stopped rain must never
        // fire.
        host.advance(3.0)
        host.landscape.context.weather.sky.precipitation.mode = "no"
        host.landscape.context.apply()
        host.advance(10.0)
        assertEquals(-1.0, firedAt)
        // A detached part no longer hears the weather.
        host.life.detach()
        host.landscape.context.weather.sky.precipitation.mode = "rain"
        host.landscape.context.apply()
        assertFalse(dispatcher.contains("rain"), "rain pending on a detached part")
        host.finish()
    }

    @Test
    fun `the winter snowman flag shows a snowman not built this week`() {
        VillageLifePart.setWinterSnowman(true)
        try {
            val host = VillageHost(season = "winter").start()
            assertTrue(host.actors().any { it.name == "snowman_spn" }, "no snowman")
            host.finish()
        } finally {
            VillageLifePart.setWinterSnowman(false)
        }
    }

    @Test
    fun `ignoring actors rebuilds them unstarted, and clearing the flag starts them again`() = VillageLog().use { log ->
        val host = VillageHost(season = "summer").start()
        host.advance(2.0)
        val old = host.life.grandpa
        try {
            val mark = log.lines.size
            // Checked after 10 s: the old grandpa is disposed, a new one replaces him, and no
            // script line is printed.
            DebugFlags.ignoreActors.value = true
            host.advance(10.0)
            assertTrue(old.isDisposed && host.life.grandpa !== old, "grandpa was not rebuilt")
            assertEquals(emptyList<String>(), log.lines.drop(mark).filter { "run script" in it }, "scripts ran while ignored")
            DebugFlags.ignoreActors.value = false
            // Grandpa's life may pick nothing for him at first (a draw that is not his script): he
            // then tries again after his idle pause of 2 to 8 s.
            fun started(actor: String) = log.lines.drop(mark).any { "run script" in it && it.endsWith("for $actor") }
            val actors = listOf("grandpa", "dog", "cat", "cow")
            // Waits up to 60 s for all four to print a run line after the mark.
            host.advance(60.0) { actors.all(::started) }
            for (actor in actors) assertTrue(started(actor), "$actor did not start again")
        } finally {
            DebugFlags.ignoreActors.value = false
        }
        host.finish()
    }

    @Test
    fun `preload loads the scene spines, attach places them and builds the door and bench`() {
        val spines = listOf("door_spn", "well_spn", "stump_spn", "tree_spn", "tree_add_spn")
        // Each placement check runs once with the snowman and once without it.
        for (snowman in listOf(true, false)) {
            val host = VillageHost(season = "winter", snowman = snowman).start()
            val placed = host.actors().filter { it.name!!.endsWith("_spn") }
            assertEquals((if (snowman) spines + "snowman_spn" else spines).toSet(), placed.map { it.name }.toSet())
            assertTrue(placed.all { it.spineObject.isLoaded() }, "a placed spine is not loaded")
            val nav = host.life.navigation
            for ((name, node) in listOf("well_spn" to 33, "stump_spn" to 35, "tree_spn" to 8, "tree_add_spn" to 8))
                // Each spine stands at its navigation node's x; both tree spines share node 8.
                assertEquals(nav.getNode(node).getPosition().x, placed.first { it.name == name }.worldX, "$name not at node $node")
            assertEquals(snowman, host.life.snowmanSpine != null, "snowman preloaded: ${host.life.snowmanSpine}")
            assertTrue(host.life.doorController.actor.parent === host.life.getContainer())
            val bench = host.life.benchController
            // The two actors must get different bench offsets.
            assertNotEquals(bench.offsetFor(host.life.grandpa), bench.offsetFor(host.life.grandma), "one bench seat for two")
            host.finish()
        }
    }

    @Test
    fun `pausing stops the spine manager and resuming starts it again`() {
        val host = VillageHost(season = "summer").start()
        // The tree's track 0 entry is taken before the pause, so its trackTime can be compared
        // across it.
        val tree = checkNotNull(host.life.treeSpine).state.getCurrent(0)!!
        host.advance(0.5)
        host.pause(true)
        assertFalse(host.life.spineManager.isPlaying)
        val t = tree.trackTime
        // Ticks the landscape's ticker directly, bypassing the host's advance.
        host.landscape.ticker.tick(500)
        assertEquals(t, tree.trackTime, "the tree moved while paused")
        host.pause(false)
        assertTrue(host.life.spineManager.isPlaying)
        host.advance(0.5)
        assertNotEquals(t, tree.trackTime, "the tree did not move on")
        host.finish()
    }

    @Test
    fun `wind strength picks the storm leaf clip and its speed`() {
        val host = VillageHost(season = "summer").start()
        val context = host.landscape.context
        val leaf = host.actors().first { it.name == "tree_add_spn" }.spineObject.state
        val tree = checkNotNull(host.life.treeSpine).state
        // Three wind speeds, each with its expected leaf clip and timeScale; the negative -15
        // still gets the strongest clip.
        for ((wind, clip, speed) in listOf(Triple(8f, "autumn_storm_leaf", 0.476f), Triple(12f, "autumn_storm_leaf2", 1.01f), Triple(-15f, "autumn_storm_leaf3", 1.55f))) {
            context.weather.windSpeed = wind
            context.apply()
            val entry = checkNotNull(leaf.getCurrent(0))
            assertEquals(clip, entry.getAnimationName())
            assertEquals(speed, entry.timeScale, 0.01f, "speed of $clip")
        }
        // Read after the last, negative wind: the tree's track 1 must be fully blended in.
        assertTrue(tree.getCurrent(1)!!.alpha > 0.99f, "the tree does not lean with the west wind")
        context.weather.windSpeed = 1f
        context.apply()
        // Calm wind leaves the leaf clip playing but not looping.
        assertFalse(leaf.getCurrent(0)!!.loop, "a calm lets the leaves run out")
        context.season.id = "winter"
        context.weather.windSpeed = 15f
        context.apply()
        // After the season switches to winter, a speed of 15 picks the strongest snow clip.
        assertEquals("winter_storm_snow3", leaf.getCurrent(0)?.getAnimationName())
        host.finish()
    }

    @Test
    fun `detach removes the spines and disposes the actors, a second dispose is refused`() {
        val host = VillageHost(season = "winter", snowman = true).start()
        host.advance(3.0)
        val actors = listOf(host.life.grandpa, host.life.grandma, host.life.dog, host.life.cat, host.life.horse, host.life.cow, host.life.pig)
        val spines = host.actors().filter { it.name!!.endsWith("_spn") }.map { it.spineObject }
        // finish alone must dispose the actors, empty the container and detach the spines.
        host.finish()
        assertTrue(actors.all { it.isDisposed }, "an actor outlived detach")
        assertTrue(host.life.getContainer().children.isEmpty(), "the container keeps ${host.life.getContainer().children.map { it.name }}")
        assertTrue(spines.all { it.parent == null && it.isDisposed }, "a scene spine stayed attached")
        assertTrue(host.life.isDisposed)
        // A second dispose of the part throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { host.life.dispose() }
    }
}
