/*
 * Tests the rules beneath the actors' lives: grandma's first outing and her season-filtered
 * activities, whether she goes home after a script or serves a waiting caller, the chickens'
 * shelter in winter and rain, and a tractor command that waits for the tractor's own drive.
 */
package actors

import app.scene.ScriptSpineActor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules the actors' own lives and commands rest on. */
class ActorRulesTest {
    @Test
    fun `grandma comes out after her first idle pause, and feeds no chickens in winter`() {
        village("summer") { host, _ ->
            assertTrue(host.advance(13.0) { host.life.grandma.currentScript != null }, "her first outing")
            // Each playActivity call replaces the current script, so sixty draws collect the set
            // of ids she can pick.
            val ids = (1..60).map { host.life.grandma.playActivity(); (host.life.grandma.currentScript as ScriptSpineActor).scriptId }
            assertEquals(setOf("herd_food", "milk", "bench"), ids.toSet())
        }
        village("winter") { host, _ ->
            val ids = (1..40).map { host.life.grandma.playActivity(); (host.life.grandma.currentScript as ScriptSpineActor).scriptId }
            // In winter, herd_food never comes up in forty draws.
            assertEquals(setOf("milk", "bench"), ids.toSet())
        }
    }

    @Test
    fun `grandma goes home after her script unless a caller waits for her`() = village("summer") { host, log ->
        val grandma = host.life.grandma
        host.runsToEnd(log, "grandma", "look") { grandma.lookAt() }
        assertEquals("go_home", host.runsToEnd(log, "grandma", current = true) {}.scriptId)
        host.runsToEnd(log, "grandma", "look") {
            grandma.lookAt()
            // The command arrives while the look still runs, so she waits to be taken instead of
            // going home.
            host.life.runCommand("milk")
        }
        assertEquals("milk", host.runsToEnd(log, "grandma", current = true) {}.scriptId)
    }

    @Test
    fun `chickens shelter in the coop in winter and in rain`() {
        village("winter") { host, log ->
            host.advance(10.0)
            host.life.chickenFlock.each { assertFalse(it.isVisible || it.isAlive || it.currentScript != null) }
            assertFalse(log.has("run script: chicken for chicken"))
        }
        village("summer") { host, _ ->
            val flock = host.life.chickenFlock
            val context = host.landscape.context
            host.advance(2.0)
            flock.each { assertTrue(it.isVisible && it.isAlive) }
            context.weather.sky.precipitation.mode = "rain"
            context.apply()
            // Checked right after apply, with no time advanced: the flock shelters at once.
            flock.each { assertFalse(it.isVisible || it.isAlive || it.currentScript != null) }
            host.advance(3.0)
            // Three seconds of rain restart no chicken's script.
            flock.each { assertTrue(it.currentScript == null) }
            context.weather.sky.precipitation.mode = "no"
            context.apply()
            host.advance(1.0)
            flock.each { assertTrue(it.isVisible && it.currentScript != null) }
        }
    }

    @Test
    fun `a tractor ride waits for the tractor's own drive to end`() = village("summer") { host, log ->
        val tractor = host.actor("tractor")
        assertTrue(host.advance(25.0) { tractor.currentScript != null }, "it drives on its own")
        val own = tractor.currentScript
        host.runsToEnd(log, "tractor", "tractor") {
            host.life.runCommand("tractor")
            // Half a second after the command, the drive that was already running has not been
            // replaced.
            host.advance(0.5)
            assertSame(own, tractor.currentScript, "the own drive goes on")
        }
        // runsToEnd skips the script running when it was called, so own must have ended by itself
        // before the ride.
        assertTrue(own!!.isFinished && !own.isCancelled)
    }
}
