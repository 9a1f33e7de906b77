package scene

import app.event.EventDispatcher
import common.DebugFlags
import host.VillageHost
import host.VillageLog
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The life part's lifecycle and weather jobs (issue 6). */
class LifePartTest {
    @Test
    fun `rain sets the rain event after 8 s, and stopping rain cancels it`() {
        val host = VillageHost(season = "summer", precipitation = "rain").start()
        val dispatcher = host.life.eventDispatcher
        var firedAt = -1.0
        dispatcher.addListener("rain") { firedAt = host.seconds }
        host.landscape.context.apply()
        assertTrue(dispatcher.contains("rain"), "the rain is pending from the weather change on")
        host.advance(7.0)
        assertEquals(-1.0, firedAt, "fired before 8 s")
        host.advance(2.0)
        assertTrue(firedAt in 8.0..8.5, "rain event at $firedAt s")
        host.landscape.context.weather.sky.precipitation.mode = "no"
        host.landscape.context.apply()
        assertFalse(dispatcher.contains("rain"))
        // A rain that stops within the 8 s never reaches the listeners.
        firedAt = -1.0
        host.landscape.context.weather.sky.precipitation.mode = "rain"
        host.landscape.context.apply()
        host.advance(3.0)
        host.landscape.context.weather.sky.precipitation.mode = "no"
        host.landscape.context.apply()
        host.advance(10.0)
        assertEquals(-1.0, firedAt)
        host.finish()
    }

    @Test
    fun `ignoring actors rebuilds them unstarted, and clearing the flag starts them again`() = VillageLog().use { log ->
        val host = VillageHost(season = "summer").start()
        host.advance(2.0)
        try {
            DebugFlags.ignoreActors.value = true
            host.advance(1.0)
            val mark = log.lines.size
            host.advance(10.0)
            assertFalse(log.lines.drop(mark).any { "run script" in it && it.endsWith("for grandpa") }, "grandpa ran a script while ignored")
            DebugFlags.ignoreActors.value = false
            host.advance(5.0)
            assertTrue(log.indexOf("for grandpa", mark) >= 0 && log.lines.drop(mark).any { "run script" in it && it.endsWith("for grandpa") }, "grandpa did not start again")
        } finally {
            DebugFlags.ignoreActors.value = false
        }
        host.finish()
    }

    @Test
    fun `a detached life part is disposed once, a second dispose is refused`() {
        val host = VillageHost(season = "winter").start()
        host.advance(3.0)
        host.finish()
        assertTrue(host.life.isDisposed)
        assertThrows(IllegalStateException::class.java) { host.life.dispose() }
    }

    @Test
    fun `flags stay set until cancelled and delayed entries can be dropped`() {
        val d = EventDispatcher()
        val seen = ArrayList<String>()
        d.addListener("music_play") { seen.add(it.type) }
        d.dispatch(EventDispatcher.Event("music_play", null, 0, true))
        d.dispatch(EventDispatcher.Event("book_fall"))
        assertTrue(d.contains("music_play") && !d.contains("book_fall"), "only persistent events stay set")
        d.cancel("music_play")
        assertFalse(d.contains("music_play"))
        assertEquals(listOf("music_play"), seen)
    }
}
