package scene

import app.startup.AppStartupHelper
import host.VillageHost
import host.VillageLog
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.Polyline
import ui.HostFragment
import yo.lib.mp.model.YoModel

/** Shots, tracks, the actor trace and the app start (issue 7). */
class ShotsTracksTest {
    @Test
    fun `each track starts the track's scripts, an unknown shot starts none`() {
        for (track in listOf("summer", "autumn", "winter")) VillageLog().use { log ->
            val host = VillageHost(season = track).start()
            host.advance(2.0)
            val mark = log.lines.size
            host.landscape.trackPoint(track)
            host.advance(1.0)
            assertTrue(log.lines.drop(mark).any { "run script" in it }, "track $track started no script")
            host.finish()
        }
        VillageLog().use { log ->
            val host = VillageHost(season = "summer").start()
            host.advance(2.0)
            val before = host.actors().map { it.currentScript }
            host.landscape.takeShot("no_such_shot") {}
            assertTrue(host.actors().map { it.currentScript } == before, "an unknown shot changed the scripts")
            host.finish()
        }
    }

    @Test
    fun `the actor trace follows the scripts when show_actor_trace is on`() {
        val host = VillageHost(season = "summer", info = mapOf("show_actor_trace" to "true")).start()
        host.advance(5.0)
        val trace = host.life.getContainer().children.firstOrNull { it.name == "grandpa_trace" } as? Polyline
        assertTrue(trace != null && trace.points.isNotEmpty(), "grandpa's trace is not drawn")
        host.finish()
    }

    @Test
    fun `the app start installs an unpaid billing and survives the failing update check`() {
        AppStartupHelper.installBillingFactory()
        assertFalse(checkNotNull(YoModel.billingService).isPurchased("full"))
        AppStartupHelper.checkForUpdates(HostFragment())
    }
}
