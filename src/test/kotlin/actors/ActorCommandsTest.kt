/*
 * Checks the commands of grandma, the horse, the cow and the tractor. Each test starts a summer
 * village and issues a command through life.runCommand. runsToEnd then waits for the actor's next
 * script from an allowed set to start and finish uncancelled, and some tests go on to check what
 * the script left behind. The cow tests first call grandmaStaysIn so that no milking is under way.
 */
package actors

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import util.DirectionUtils

/** The commands of grandma, the horse, the cow and the tractor. */
class ActorCommandsTest {
    private val grandmaOwn = arrayOf("herd_food", "milk", "bench")
    /**
     * The same four horse ids that ScriptRequirements appends to grandpa's list; test_horse may
     * run any of them.
     */
    private val horseOwn = arrayOf("horse_0", "horse_1", "horse_3", "horse_6")

    @Test
    fun `test_grandma runs one of her own activities`() = village("summer") { host, log ->
        host.runsToEnd(log, "grandma", *grandmaOwn) { host.life.runCommand("test_grandma") }
    }

    @Test
    fun `test_horse brings the horse by`() = village("summer") { host, log ->
        host.runsToEnd(log, "horse", *horseOwn) { host.life.runCommand("test_horse") }
        assertFalse(host.life.horse.isVisible, "the horse walks off screen")
    }

    /** Grandma stays in, once a milking she began at the start is over: milking stops the cow from the moment she sets out. */
    private fun grandmaStaysIn(host: host.VillageHost) {
        host.life.grandma.setActivity("stay_in")
        // Waits up to 180 s until her script is anything but milk, a null script included, so a
        // milking begun at the start is over.
        host.advance(180.0) { (host.life.grandma.currentScript as? app.scene.ScriptSpineActor)?.scriptId != "milk" }
    }

    @Test
    fun `test_cow restarts the cow's pasture script`() = village("summer") { host, log ->
        grandmaStaysIn(host)
        host.runsToEnd(log, "cow", "cow") { host.life.runCommand("test_cow") }
    }

    @Test
    fun `cow looks and grazes on`() = village("summer") { host, log ->
        grandmaStaysIn(host)
        host.runsToEnd(log, "cow", "look") { host.life.runCommand("cow") }
        // With current set, the script running right after the look counts, and the log is
        // searched from its start.
        host.runsToEnd(log, "cow", "cow", current = true) {}
    }

    @Test
    fun `milk - grandma milks the cow and fills the cat's bowl`() = village("summer") { host, log ->
        host.runsToEnd(log, "grandma", "milk") { host.life.runCommand("milk") }
        assertTrue(host.life.milkBowlState.isFilled)
        assertTrue(host.life.eventDispatcher.contains("milk_bowl"))
        assertFalse(host.life.cow.hasActivity(), "the cow is released")
        // The cow's run line must come after grandma's milk run line.
        assertTrue(log.indexOf("run script: cow for cow", log.indexOf("run script: milk for grandma")) > 0, "the cow grazes on")
    }

    /**
     * Unlike with test_horse, horse_3 is not accepted here.
     */
    @Test
    fun `horse runs script 0, 1 or 6`() = village("summer") { host, log ->
        host.runsToEnd(log, "horse", "horse_0", "horse_1", "horse_6") { host.life.runCommand("horse") }
    }

    @Test
    fun `cart - the horse pulls the cart past`() = village("summer") { host, log ->
        // The cart comes once grandpa is free: his scene of the moment is stopped for it.
        host.runsToEnd(log, "horse", "horse_2") {
            host.life.runCommand("cart")
            // Stopping grandpa's current script lets the cart come.
            host.life.grandpa.stopScript()
        }
    }

    @Test
    fun `tractor rides from the left and stops by the house`() = village("summer") { host, log ->
        val tractor = host.actor("tractor")
        val clips = HashSet<String?>()
        // Records the track-0 clip name on each frame, or null when the track is empty.
        host.runsToEnd(log, "tractor", "tractor", eachFrame = { clips.add(tractor.spineObject.state.getCurrent(0)?.getAnimationName()) }) {
            host.life.runCommand("tractor")
        }
        assertTrue("drive/stop" in clips, "it stops by the house")
        assertEquals(DirectionUtils.RIGHT, tractor.direction, "flag 1: it comes from the left")
        assertFalse(tractor.isVisible, "it is gone off screen")
    }
}
