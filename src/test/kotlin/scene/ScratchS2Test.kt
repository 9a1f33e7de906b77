package scene

import common.DebugFlags
import host.VillageHost
import host.VillageLog
import org.junit.jupiter.api.Test

class ScratchS2Test {
    @Test
    fun scratch() {
        var lines: List<String> = emptyList()
        VillageLog().use { log ->
        val host = VillageHost(season = "summer").start()
        host.advance(2.0)
        val old = host.life.grandpa
        val mark = log.lines.size
        DebugFlags.ignoreActors.value = true
        host.advance(10.0)
        lines = log.lines.drop(mark).filter { "run script" in it }
        DebugFlags.ignoreActors.value = false
        host.advance(1.0)
        lines = lines + listOf("old disposed=${old.isDisposed} new=${old !== host.life.grandpa}") + log.lines.drop(mark).filter { "run script" in it }.takeLast(20)
        host.finish()
        }
        lines.forEach { System.err.println("S2: $it") }
    }
}
