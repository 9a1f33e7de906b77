package actors

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import util.DirectionUtils

/** The commands and keys of grandma, the horse, the cow and the tractor, in summer and winter. */
class ActorCommandsTest {
    private val grandmaOwn = arrayOf("herd_food", "milk", "bench")
    private val horseOwn = arrayOf("horse_0", "horse_1", "horse_3", "horse_6")

    @ParameterizedTest
    @ValueSource(strings = ["summer", "winter"])
    fun `test_grandma runs one of her own activities`(season: String) = village(season) { host, log ->
        host.runsToEnd(log, "grandma", *grandmaOwn) { host.life.runCommand("test_grandma") }
    }

    @ParameterizedTest
    @ValueSource(strings = ["summer", "winter"])
    fun `test_horse brings the horse by`(season: String) = village(season) { host, log ->
        host.runsToEnd(log, "horse", *horseOwn) { host.life.runCommand("test_horse") }
        assertFalse(host.life.horse.isVisible, "the horse walks off screen")
    }

    @ParameterizedTest
    @ValueSource(strings = ["summer", "winter"])
    fun `test_cow restarts the cow's pasture script`(season: String) = village(season) { host, log ->
        // Grandma stays in: milking stops the cow from the moment she sets out.
        host.life.grandma.setActivity("stay_in")
        host.runsToEnd(log, "cow", "cow") { host.life.runCommand("test_cow") }
    }

    @ParameterizedTest
    @ValueSource(strings = ["summer", "winter"])
    fun `grandma comes out to look and goes back in`(season: String) = village(season) { host, log ->
        host.runsToEnd(log, "grandma", "look") { host.life.runCommand("grandma") }
        host.runsToEnd(log, "grandma", "go_home", current = true) {}
        assertFalse(host.life.grandma.isVisible)
    }

    @ParameterizedTest
    @ValueSource(strings = ["summer", "winter"])
    fun `cow looks and grazes on`(season: String) = village(season) { host, log ->
        // Grandma stays in: milking stops the cow from the moment she sets out.
        host.life.grandma.setActivity("stay_in")
        host.runsToEnd(log, "cow", "look") { host.life.runCommand("cow") }
        host.runsToEnd(log, "cow", "cow", current = true) {}
    }

    @ParameterizedTest
    @ValueSource(strings = ["summer", "winter"])
    fun `milk - grandma milks the cow and fills the cat's bowl`(season: String) = village(season) { host, log ->
        host.runsToEnd(log, "grandma", "milk") { host.life.runCommand("milk") }
        assertTrue(host.life.milkBowlState.isFilled)
        assertTrue(host.life.eventDispatcher.contains("milk_bowl"))
        assertFalse(host.life.cow.hasActivity(), "the cow is released")
        assertTrue(log.indexOf("run script: cow for cow", log.indexOf("run script: milk for grandma")) > 0, "the cow grazes on")
    }

    @ParameterizedTest
    @ValueSource(strings = ["summer", "winter"])
    fun `horse runs script 0, 1 or 6`(season: String) = village(season) { host, log ->
        host.runsToEnd(log, "horse", "horse_0", "horse_1", "horse_6") { host.life.runCommand("horse") }
    }

    @ParameterizedTest
    @ValueSource(strings = ["summer", "winter"])
    fun `cart - the horse pulls the cart past`(season: String) = village(season) { host, log ->
        // The cart comes once grandpa is free: his scene of the moment is stopped for it.
        host.runsToEnd(log, "horse", "horse_2") {
            host.life.runCommand("cart")
            host.life.grandpa.stopScript()
        }
    }

    @ParameterizedTest
    @ValueSource(strings = ["summer", "winter"])
    fun `tractor rides from the left and stops by the house`(season: String) = village(season) { host, log ->
        val tractor = host.actor("tractor")
        val clips = HashSet<String?>()
        host.runsToEnd(log, "tractor", "tractor", eachFrame = { clips.add(tractor.spineObject.state.getCurrent(0)?.getAnimationName()) }) {
            host.life.runCommand("tractor")
        }
        assertTrue("drive/stop" in clips, "it stops by the house")
        assertEquals(DirectionUtils.RIGHT, tractor.direction, "flag 1: it comes from the left")
        assertFalse(tractor.isVisible, "it is gone off screen")
    }

    @ParameterizedTest
    @ValueSource(strings = ["summer", "winter"])
    fun `keys 36, 41 and 51 run test_horse, test_grandma and test_cow`(season: String) = village(season) { host, log ->
        host.runsToEnd(log, "grandma", *grandmaOwn) { host.key(41) }
        host.runsToEnd(log, "cow", "cow") { host.key(51) }
        host.runsToEnd(log, "horse", *horseOwn) { host.key(36) }
    }
}
