/*
 * Checks what shots, seasonal tracks and the show_actor_trace option leave in a running village
 * scene, and also covers a command-line forest run through main and the app start helpers. Host
 * tests start a VillageHost, tick it so the actors load, and act through host.landscape or
 * setInfo. They then look up actors by name among the life container's children and compare each
 * one's track-0 clip, script, position or tint. Each host is finished at the end, and a new host
 * clears the engine ticker's listeners in its init.
 */
package scene

import app.cow.FarGrazeTask
import app.grandma.HerdFoodScript
import app.grandma.InstantMilkScript
import app.grandpa.AutumnLeavesScript
import app.grandpa.FishingActivity
import app.grandpa.JumpScript
import app.grandpa.RunThroughScript
import app.horse.FarWalkScript
import app.spine.actor.SpineLandscapeActor
import app.startup.AppStartupHelper
import app.village.cat.CatFeedScript
import app.village.cat.CatGiveItemScript
import core.AppHost
import dog.DogDrinkScript
import dog.DogRestScript
import dog.GrandpaDogScript
import host.VillageHost
import host.VillageLog
import host.main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.Polyline
import ui.HostFragment
import yo.lib.mp.model.YoModel

/** Shots, tracks, the actor trace, the forest part and the app start. */
class ShotsTracksTest {
    /**
     * The current entry on track 0 of the actor's spine state, or null when that track is empty.
     */
    private fun SpineLandscapeActor.track0() = spineObject.state.getCurrent(0)
    /**
     * One row per actor holding its name, world position, script and track-0 clip. Lists compare
     * element by element, so any change to these fails the equality check.
     */
    private fun VillageHost.snapshot() = actors().map { listOf(it.name, it.worldX, it.worldZ, it.currentScript, it.track0()?.getAnimationName()) }

    @Test
    fun `the new year shot poses and tints the night scene around the snowman`() {
        // With snowman set, the host stores the snowman build timestamp at the model time before
        // start, so the snowman actor is present.
        val host = VillageHost(season = "winter", snowman = true).start()
        host.advance(1.0)
        val snowmanActor = host.actors().first { it.name == "snowman_spn" }
        val x = snowmanActor.x
        host.landscape.takeShot("village_new_year") {}
        val life = host.life
        assertFalse(checkNotNull(life.snowmanSpine).playing)
        assertEquals(x + 40f, snowmanActor.x)
        assertFalse(life.tree.isVisible)
        // The House stub holds four window parts in order, and only the second is expected to be
        // inactive.
        assertEquals(listOf(true, false, true, true), host.landscape.house.items().map { it.part.isActive })
        assertEquals("winter2", life.grandpa.spineObject.skeleton.skin)
        for ((actor, clip) in listOf(life.grandpa to "patty_cake/confused", life.grandma to "patty_cake/confused", life.dog to "idle/howls", life.cat to "sit/sit_lick_front_start")) {
            val entry = checkNotNull(actor.track0())
            assertEquals(clip, entry.getAnimationName())
            assertTrue(entry.isStopped, "${actor.name} is not held still")
            // Index 0 of the colour transform is the red multiplier, so a value below 1 means the
            // actor was darkened.
            assertTrue(checkNotNull(actor.spineObject.colorTransform)[0] < 1f, "${actor.name} is not tinted")
        }
        host.finish()
    }

    @Test
    fun `the summer shot seats grandpa and grandma on the bench, an unknown shot changes nothing`() {
        val host = VillageHost(season = "summer").start()
        host.advance(2.0)
        val before = host.snapshot()
        host.landscape.takeShot("no_such_shot") {}
        assertEquals(before, host.snapshot(), "an unknown shot changed the scene")
        // This is set before the shot so that the cow's applied red multiplier can be checked
        // against it below.
        host.landscape.context.light.intensity = 0.5f
        host.landscape.takeShot("village_summer") {}
        val life = host.life
        val bench = life.navigation.getNode(34).getPosition()
        // The positions are compared as sets, so either actor may take either seat, 45 units from
        // the bench node's x.
        assertEquals(setOf(bench.x - 45f, bench.x + 45f), setOf(life.grandpa.worldX, life.grandma.worldX), "not one seat each")
        assertEquals("bench/bench_sleep_start", life.grandpa.track0()?.getAnimationName())
        assertEquals("bench/idle", life.grandma.track0()?.getAnimationName())
        assertEquals("idle/lie_default", life.dog.track0()?.getAnimationName())
        assertEquals(life.navigation.getNode(8).getPosition().x, life.cat.worldX)
        assertEquals("idle/tree_idle", life.cat.track0()?.getAnimationName())
        assertEquals("pasture/default_head_pinching_grass", life.cow.track0()?.getAnimationName())
        assertEquals(0.5f, checkNotNull(life.cow.spineObject.appliedColorTransform)[0], "the cow is not tinted as the ground")
        host.finish()
    }

    @Test
    fun `each track runs its scripts on the actors and sets the wind mixer`() {
        // For each track, this lists the actors to check and the script class each should run;
        // actors not listed are not checked.
        val expected = mapOf(
            "summer" to mapOf("grandpa" to FishingActivity::class, "grandma" to HerdFoodScript::class, "dog" to GrandpaDogScript::class, "cow" to FarGrazeTask::class),
            "autumn" to mapOf("grandpa" to AutumnLeavesScript::class, "grandma" to InstantMilkScript::class, "dog" to DogDrinkScript::class, "cat" to CatGiveItemScript::class),
            "winter" to mapOf("grandpa" to RunThroughScript::class, "dog" to DogRestScript::class, "cat" to CatFeedScript::class, "horse" to FarWalkScript::class),
        )
        for ((track, scripts) in expected) {
            val host = VillageHost(season = track).start()
            host.advance(1.0)
            host.landscape.trackPoint(track)
            for ((name, type) in scripts) {
                val script = host.actors().first { it.name == name }.currentScript
                assertTrue(type.isInstance(script), "$track: $name runs $script")
            }
            val mixer = host.landscape.root().mixer().track()
            assertEquals(track == "autumn", mixer.autumn)
            // After three more seconds of frames, the mixer's offset must have moved off 0.
            host.advance(3.0)
            assertNotEquals(0f, mixer.offset, "$track: the mixer does not sway")
            if (track == "winter") assertTrue(host.life.grandpa.currentScript is JumpScript, "no jump after the run")
            host.finish()
        }
    }

    @Test
    fun `every actor's trace stays in the scene and grows while show_actor_trace is true`() {
        // setInfo parses the value as JSON, so the option is set as boolean true rather than as
        // text.
        val host = VillageHost(season = "summer", info = mapOf("show_actor_trace" to "true")).start()
        val life = host.life
        val actors = host.actors().filter { it.name in listOf("grandpa", "grandma", "dog", "cat", "horse", "cow", "pig", "tractor") }
        val drawn = HashSet<String?>()
        while (host.seconds < 300) {
            host.advance(2.0)
            for (actor in actors) {
                val trace = actor.getTrace()
                // getTrace gives null once the trace is disposed, so a trace that was dropped, or
                // never added to the life container, fails here.
                assertTrue(trace?.parent === life.getContainer(), "${actor.name} has no trace in the scene at ${host.seconds} s")
                // Scripts end often: late in the run, a trace with points was drawn on after the first ones ended.
                if (host.seconds > 150 && trace!!.points.size > 1) drawn += actor.name
            }
        }
        // The pig runs no script of its own, so nothing draws its trace.
        assertEquals(9, actors.size)
        assertEquals(setOf("grandpa", "grandma", "dog", "cat", "horse", "cow", "tractor"), drawn)
        // The option is turned off mid-run, and every trace must be gone at once, without another
        // tick, with no Polyline left in the container.
        host.setInfo("show_actor_trace", "false")
        assertTrue(actors.all { it.getTrace() == null } && life.getContainer().children.none { it is Polyline }, "the traces stay after hiding")
        host.finish()
    }

    @Test
    fun `a forest run prints the snow covers as the day's flags and the season change`() = VillageLog().use { log ->
        main(arrayOf("--seconds", "5", "--season", "autumn", "--forest", "--day-flags", "2@1", "--set-season", "winter@2", "--set-season", "spring@3", "--day-flags", "0@4"))
        val trees = (0..7).map { "tree$it" }
        // Trees 0-7 take covers on a flagged day outside winter; the firs never do.
        assertEquals(listOf(emptyList(), trees, emptyList(), trees, emptyList()).map { "host: snow covers on $it" }, log.lines.filter { "snow covers" in it })
    }

    @Test
    fun `the app start installs an unpaid billing and survives the failing update check`() {
        // checkNotNull fails if the helper set no billing service, and the stub service reports
        // every SKU as unpaid.
        AppStartupHelper.installBillingFactory()
        assertFalse(checkNotNull(YoModel.billingService).isPurchased("full"))
        // The stub task only posts its failure to the main thread, so the listener runs during the
        // advance below, which must not throw.
        AppStartupHelper.checkForUpdates(HostFragment())
        // The failure (NOT_IMPLEMENTED) arrives on the main thread and is ignored there.
        checkNotNull(AppHost.mainThread).advance(1)
    }
}
