/*
 * Starts a summer village normally and requires a logged script run for each of six actors within
 * 20 seconds.
 */
package host

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VillageStartTest {
    @Test
    fun `every actor starts its own scripts after attach`() {
        VillageLog().use { log ->
            val host = VillageHost(season = "summer").start()
            host.advance(20.0)
            for (actor in listOf("grandpa", "grandma", "dog", "cat", "horse", "cow")) {
                assertTrue(log.lines.any { "run script" in it && it.endsWith("for $actor") }, "no script ran for $actor")
            }
            host.finish()
        }
    }
}
