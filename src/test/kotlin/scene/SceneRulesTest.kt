/*
 * Checks two timing rules of the scene code using the stub clocks. The dispatcher test moves time
 * only through AppHost.mainThread, whose advance runs each posted block once it is due. It checks
 * persistent flags, re-given delayed entries and stop(). The queue test starts a summer host and
 * gives the pig script actors whose onResetHook refills the command queue. It then checks the run
 * order and how often refills happen per frame.
 */
package scene

import app.command.DelayCommand
import app.event.EventDispatcher
import app.scene.ScriptSpineActor
import core.AppHost
import host.VillageHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Rules the life part's jobs rest on: the event board, the command queue and the walk graph. */
class SceneRulesTest {
    @Test
    fun `flags stay set until cancelled, and a delayed entry given again counts from the last time`() {
        val d = EventDispatcher()
        val seen = ArrayList<String>()
        d.addListener("music_play") { seen.add(it.type) }
        d.addListener("rain") { seen.add(it.type) }
        d.dispatch(EventDispatcher.Event("music_play", null, 0, true))
        d.dispatch(EventDispatcher.Event("book_fall"))
        assertTrue(d.contains("music_play") && !d.contains("book_fall"), "only persistent events stay set")
        d.cancel("music_play")
        assertFalse(d.contains("music_play"))
        val main = checkNotNull(AppHost.mainThread)
        d.dispatch(EventDispatcher.Entry("rain", null), 8000)
        main.advance(3000)
        d.cancel("rain")
        // Re-given at 3000 ms, the entry falls due at 11000 ms. At 9000 ms only the cancelled
        // first entry could have fired, and by 12000 ms the new one has.
        d.dispatch(EventDispatcher.Entry("rain", null), 8000)
        main.advance(6000)
        assertEquals(listOf("music_play"), seen, "the first, replaced entry fired")
        main.advance(3000)
        assertEquals(listOf("music_play", "rain"), seen)
        d.dispatch(EventDispatcher.Entry("rain_stop", null), 100)
        // The entry was due at 100 ms, but after stop() and 200 ms more it must be neither set nor
        // heard by a listener.
        d.stop()
        main.advance(200)
        assertFalse(d.contains("rain_stop") || "rain_stop" in seen, "stop() keeps a waiting entry")
    }

    @Test
    fun `the command queue runs commands in order, inserted ones first, and refills once a frame`() {
        val host = VillageHost(season = "summer").start()
        val order = ArrayList<String>()
        val rounds = object : ScriptSpineActor("rounds") {
            var round = 0
            override fun onResetHook() {
                if (++round > 2) return finish()
                enqueueCallback { order.add("a$round") }
                enqueueCommand(DelayCommand(100))
                // The inserted callback must run right after b, ahead of c, which was already
                // queued.
                enqueueCallback { order.add("b$round"); insertCallback { order.add("inserted$round") } }
                enqueueCallback { order.add("c$round") }
            }
        }
        host.life.pig.runScript(rounds)
        host.advance(2.0) { rounds.isFinished }
        assertEquals(listOf("a1", "b1", "inserted1", "c1", "a2", "b2", "inserted2", "c2"), order)
        // A round that ends at once may not make the queue refill again within the same frame.
        val instant = object : ScriptSpineActor("instant") {
            var resets = 0
            override fun onResetHook() {
                resets++
                enqueueCallback {}
            }
        }
        host.life.pig.runScript(instant)
        host.advance(1.0)
        // Thirty frames, with every round ending at once, give about one reset per frame; the
        // range allows one either way.
        assertTrue(instant.resets in 29..31, "${instant.resets} refills in 30 frames")
        host.finish()
    }
}
