package dog

import animal.behavior.Animal
import app.dog.TwoActorScript
import app.spine.actor.SpineLandscapeActor
import host.VillageHost
import host.VillageLog
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import villager.Villager

/** The two-actor scenes of issue 5 and the dog's own commands, each through VillageLifePart.runCommand. */
class DogScenesTest {
    private fun village(season: String = "summer", test: (VillageHost, VillageLog) -> Unit) = VillageLog().use { log ->
        val host = VillageHost(season = season).start()
        try {
            host.advance(1.0)
            test(host, log)
        } finally {
            host.finish()
        }
    }

    /** Both lines "run script: id for actor" and then "finish script: id for actor" after line [from]. */
    private fun VillageLog.ran(actor: String, id: String, from: Int): Boolean {
        val run = indexOf("run script: $id for $actor", from)
        return run >= 0 && indexOf("finish script: $id for $actor", run) > run
    }

    /**
     * Runs [command], then advances (at most 200 s) until every part (actor name to script id) has
     * run to its end and [done] holds; checks both, and that each actor left the scene's activity.
     */
    private fun VillageHost.scene(log: VillageLog, command: String, vararg parts: Pair<String, String>, done: () -> Boolean = { true }) {
        val from = log.lines.size - 1
        life.runCommand(command)
        var seconds = 0
        while (seconds++ < 200 && !(parts.all { (a, id) -> log.ran(a, id, from) } && done())) advance(1.0)
        for ((actor, id) in parts) assertTrue(log.ran(actor, id, from), "$command: $id did not run to its end for $actor")
        assertTrue(done(), "$command: the scene did not end")
        for ((actor, _) in parts) assertFalse(busy(actors().first { it.name == actor }), "$command: $actor is still in the activity")
    }

    private fun busy(actor: SpineLandscapeActor) = (actor as? Villager)?.hasActivity() ?: (actor as Animal).hasActivity()

    private fun VillageHost.sceneDone() = (life.grandpa.scene as? TwoActorScript)?.isFinished() == true

    @Test
    fun `dog_play - grandpa throws the stick and the dog fetches it`() = village { host, log ->
        host.scene(log, "dog_play", "grandpa" to "play_dog_stick") { host.sceneDone() && !host.life.dog.hasActivity() }
    }

    @Test
    fun `sausage - grandpa feeds the dog at the bench`() = village { host, log ->
        host.scene(log, "sausage", "grandpa" to "dog_eats_sausage") { host.sceneDone() && !host.life.dog.hasActivity() }
    }

    @Test
    fun `sugar - the dog eats on the road and waits until grandpa is done`() = village { host, log ->
        host.scene(log, "sugar", "grandpa" to "dog_eats_sausage") { host.sceneDone() && !host.life.dog.hasActivity() }
    }

    @Test
    fun `patty_cake - grandpa and grandma clap together`() = village { host, log ->
        host.scene(log, "patty_cake", "grandpa" to "go", "grandma" to "go") { host.sceneDone() }
    }

    @Test
    fun `snowball - grandpa and grandma throw snowballs in winter`() = village("winter") { host, log ->
        host.scene(log, "snowball", "grandpa" to "go", "grandma" to "go") { host.sceneDone() }
    }

    @Test
    fun `mona - grandma poses and grandpa paints her`() = village { host, log ->
        host.scene(log, "mona", "grandma" to "mona", "grandpa" to "grandpa_artist")
    }

    @Test
    fun `grandma_cat_play - grandma plays with the cat under the tree`() = village { host, log ->
        host.scene(log, "grandma_cat_play", "grandma" to "goCatPlay", "cat" to "cat")
    }

    @Test
    fun `test_dog and key 32 restart the dog's own life script`() = village { host, log ->
        host.scene(log, "test_dog", "dog" to "dog")
        val from = log.lines.size - 1
        host.key(32)
        host.advance(120.0) { log.ran("dog", "dog", from) }
        assertTrue(log.ran("dog", "dog", from), "key 32 runs test_dog")
    }

    @Test
    fun `dog looks at the viewer, bone digs a demo find`() = village { host, log ->
        host.scene(log, "dog", "dog" to "look")
        host.scene(log, "bone", "dog" to "dog")
    }
}
