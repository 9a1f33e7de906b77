/*
 * Checks the two-actor scenes and the dog's commands by the script lines the village prints. Most
 * tests use the private village helper, which builds the village in test mode. The scene helper
 * then runs a command and steps the host one second at a time. It watches the captured log for a
 * matching "run script"/"finish script" pair written after the command. The new scene is told
 * apart from any earlier one by identity with the scene held before the command. The test flag is
 * set before the host starts and is cleared in finally, so a failing test does not leave it on.
 */
package dog

import app.actor.VillageActor
import app.dog.StickPlayScene
import app.dog.TwoActorScript
import app.scene.VillageLifePart
import app.spine.actor.SpineLandscapeActor
import common.DebugFlags
import host.VillageHost
import host.VillageLog
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

/** The two-actor scenes and the dog's own commands, each through VillageLifePart.runCommand. */
class DogScenesTest {
    /**
     * A village in test mode (DebugFlags.isTest: the actors are created but not started), so a
     * command's scene starts at once instead of waiting for the actors' own scripts to end.
     */
    private fun village(season: String = "summer", test: (VillageHost, VillageLog) -> Unit) = VillageLog().use { log ->
        DebugFlags.isTest = true
        // Started while the flag is on, so the actors are built but not started; the try below
        // resets the flag and finishes the host even when the test body throws.
        val host = VillageHost(season = season).start()
        try {
            host.advance(1.0)
            test(host, log)
        } finally {
            DebugFlags.isTest = false
            host.finish()
        }
    }

    /** Both lines "run script: id for actor" and then "finish script: id for actor" after line [from]. */
    private fun VillageLog.ran(actor: String, id: String, from: Int): Boolean {
        // indexOf returns an index into the whole log, so run is comparable to from. For example,
        // with from = 10, a run line at 14 and a finish line at 20 give true; a finish line at 12,
        // left from an earlier run, is never seen because the finish search starts at 14.
        val run = indexOf("run script: $id for $actor", from)
        // The strict greater-than keeps the run line itself from counting as its own finish.
        return run >= 0 && indexOf("finish script: $id for $actor", run) > run
    }

    /**
     * Runs [command], then advances (at most 1200 s: a scene such as the stick play ends at a random round) until every part (actor name to script id) has
     * run to its end and the scene [sceneOf] gives (if any) has finished; checks both, and that no
     * actor of the parts still holds [activity]. [eachFrame] runs on every frame.
     */
    private fun VillageHost.scene(
        log: VillageLog, command: String, activity: String?, vararg parts: Pair<String, String>,
        sceneOf: (() -> Any?)? = { life.grandpa.currentScene }, eachFrame: () -> Unit = {},
        start: () -> Unit = { life.runCommand(command) },
    ) {
        // Only lines printed after this count, so scripts of the same id that ran before the
        // command are ignored.
        val from = log.lines.size
        // Read before the command starts, so a scene that already existed cannot be taken for the
        // command's scene below.
        val before = sceneOf?.invoke()
        var scene: TwoActorScript? = null
        // With sceneOf null, the log alone decides; otherwise the scene captured below must also
        // report isFinished.
        fun done() = parts.all { (a, id) -> log.ran(a, id, from) } && (sceneOf == null || scene?.isFinished() == true)
        start()
        var seconds = 0
        // The post-increment allows at most 1200 one-second steps. The frame callback always
        // answers false, so it never ends a step early and serves only as a per-frame hook.
        while (seconds++ < 1200 && !done()) advance(1.0) {
            // The scene is captured on the first frame that sceneOf yields a TwoActorScript other
            // than the one seen before the command. It is then kept, so isFinished can still be
            // asked after grandpa's currentScene has moved on.
            if (scene == null) scene = (sceneOf?.invoke() as? TwoActorScript)?.takeIf { it !== before }
            eachFrame()
            false
        }
        // Repeats the checks of done() as assertions, so a timeout names the part that never
        // finished.
        for ((actor, id) in parts) assertTrue(log.ran(actor, id, from), "$command: $id did not run to its end for $actor")
        if (sceneOf != null) assertTrue(scene?.isFinished() == true, "$command: the scene did not end")
        // actors().first throws if no actor has the part's name, so every part name must be a real
        // actor.
        if (activity != null) for ((actor, _) in parts) assertFalse(inActivity(actors().first { it.name == actor }, activity), "$command: $actor still in $activity")
    }

    /**
     * The cast fails with ClassCastException for an actor that is not a VillageActor.
     */
    private fun inActivity(actor: SpineLandscapeActor, id: String) = (actor as VillageActor).hasActivity(id)

    @Test
    fun `dog_play - grandpa throws the stick and the dog fetches it`() = village { host, log ->
        var stickFromSpot = Float.NaN
        // The offset is taken once, on the first frame where a StickPlayScene runs and the stick
        // is visible, so later moves of the stick do not change it.
        host.scene(log, "dog_play", "play_dog_stick", "grandpa" to "play_dog_stick", eachFrame = {
            val scene = host.life.grandpa.currentScene as? StickPlayScene
            val stick = host.life.stick
            if (stickFromSpot.isNaN() && scene != null && stick?.isVisible == true) stickFromSpot = stick.worldX - scene.spotX
        })
        assertFalse(host.life.dog.hasActivity("play_dog_stick"))
        // abs accepts a distance of 55 (within 0.01) on either side of the spot.
        assertEquals(55f, abs(stickFromSpot), 0.01f, "the stick lies by grandpa's spot, on the dog's side")
    }

    @Test
    fun `sausage - grandpa feeds the dog at the bench`() = village { host, log ->
        host.scene(log, "sausage", "dog_eats_sausage", "grandpa" to "dog_eats_sausage")
        // hasActivity with no id asks whether the dog holds any activity at all, not just the
        // sausage one.
        assertFalse(host.life.dog.hasActivity())
    }

    @Test
    fun `sugar - the dog eats on the road and waits until grandpa is done`() = village { host, log ->
        val from = log.lines.size
        // from is taken before the scene helper runs, so the dog lines below cover the whole
        // scene.
        host.scene(log, "sugar", "dog_eats_sausage", "grandpa" to "dog_eats_sausage")
        assertFalse(host.life.dog.hasActivity())
        // After its part (the first "dog" script to end) the dog's wait step runs to its end.
        val dogLines = log.lines.drop(from).filter { it.endsWith(" for dog") }.map { it.substringAfter("] ") }
        // If no finish line were found, part would be -1 and drop(0) would check the first two dog
        // lines instead. For example, [run, finish, run, finish] gives part = 1, and the next two
        // lines are the run and finish of the wait step.
        val part = dogLines.indexOf("finish script: dog for dog")
        assertEquals(listOf("run script: dog for dog", "finish script: dog for dog"), dogLines.drop(part + 1).take(2))
    }

    @Test
    fun `sausage given as the village starts, before the dog has loaded - the dog's entrance leaves its part to it`() = VillageLog().use { log ->
        val host = VillageHost().start()
        host.scene(log, "sausage", "dog_eats_sausage", "grandpa" to "dog_eats_sausage")
        host.finish()
    }

    @Test
    fun `patty_cake - grandpa and grandma clap together`() = village { host, log ->
        val starts = HashSet<String>()
        // Collects each actor whose track 0 plays patty_cake/start on any frame; name!! requires
        // both actors to be named.
        host.scene(log, "patty_cake", "patty_cake", "grandpa" to "go", "grandma" to "go", eachFrame = {
            for (a in listOf(host.life.grandpa, host.life.grandma)) if (a.spineObject.state.getCurrent(0)?.getAnimationName() == "patty_cake/start") starts.add(a.name!!)
        })
        assertEquals(setOf("grandpa", "grandma"), starts, "both begin with the start clip")
    }

    @Test
    fun `snowball - grandpa and grandma throw snowballs in winter`() = village("winter") { host, log ->
        val (grandpa, grandma) = host.life.grandpa to host.life.grandma
        // Half the scenes end mirrored, grandpa running 200 units his way and shrugging: played until one does.
        var shrugRun = Float.NaN
        // At most 12 scenes are played; the loop stops as soon as one mirrored end has been
        // measured.
        var tries = 0
        while (shrugRun.isNaN() && tries++ < 12) {
            // These are reset per scene, so an invite or facing error in any single scene fails
            // the test.
            var invited = false
            var apart = 0
            var runFrom = Float.NaN
            // runFrom follows grandpa while the final clip plays, so it ends as his x at that
            // clip's last frame. shrugRun is his x on the first nevermind frame minus that value.
            host.scene(log, "snowball", "snowball", "grandpa" to "go", "grandma" to "go", eachFrame = {
                val clip = grandpa.spineObject.state.getCurrent(0)?.getAnimationName() ?: ""
                invited = invited || clip == "play_snowballs/invite"
                if (clip == "play_snowballs/final") runFrom = grandpa.worldX
                if (clip == "reaction/nevermind" && shrugRun.isNaN()) shrugRun = grandpa.worldX - runFrom
                // While both throw, each faces the other.
                val playing = listOf(grandpa, grandma).all { it.spineObject.state.getCurrent(0)?.getAnimationName()?.startsWith("play_snowballs/") == true }
                if (playing && ((grandpa.direction == 2) != (grandma.worldX > grandpa.worldX) || (grandma.direction == 2) != (grandpa.worldX > grandma.worldX))) apart++
            })
            // Checked for every scene played, not only the mirrored one.
            assertFalse(invited, "the command's variant 1 sets grandpa at his place, with no walk-in and invite")
            assertEquals(0, apart, "frames where grandpa and grandma do not face each other")
        }
        // If no scene ended mirrored, shrugRun stays NaN and the comparison with 200 fails.
        assertEquals(200f, kotlin.math.abs(shrugRun), 0.5f, "the mirrored end's run, after $tries scenes")
    }

    @Test
    fun `mona - grandma poses and grandpa paints her`() = village { host, log ->
        host.scene(log, "mona", null, "grandma" to "mona", "grandpa" to "grandpa_artist", sceneOf = null)
    }

    @Test
    fun `test_dog and key 32 restart the dog's own life script`() = village { host, log ->
        host.scene(log, "test_dog", null, "dog" to "dog", sceneOf = null)
        // A fresh mark, so the dog script run by test_dog above does not satisfy the key check.
        val from = log.lines.size
        host.key(32)
        host.advance(120.0) { log.ran("dog", "dog", from) }
        assertTrue(log.ran("dog", "dog", from), "key 32 runs test_dog")
    }

    @Test
    fun `dog looks at the viewer, bone digs a demo find`() = village { host, log ->
        host.scene(log, "dog", null, "dog" to "look", sceneOf = null)
        host.scene(log, "bone", null, "dog" to "dog", sceneOf = null)
    }

    /**
     * Reflection takes the first declared method whose name starts with playDog and that has one
     * parameter. isAccessible lets it be invoked even when it is not public.
     */
    @Test
    fun `even variants - the dog waits where it is placed, both parts run to their end and the dog is free again`() = village { host, log ->
        val playDog = VillageLifePart::class.java.declaredMethods.first { it.name.startsWith("playDog") && it.parameterCount == 1 }.apply { isAccessible = true }
        // The sitting dog of playDog(0) wandered off in about 2 of 3 runs, so that one runs thrice.
        for ((play, id) in listOf({ host.life.playSausage(2u) } to "dog_eats_sausage") + List(3) { { playDog.invoke(host.life, 0) } to "play_dog_stick" }) {
            // Each round marks the log, so a round passes only on its own run and finish lines for
            // both grandpa's scene and the dog's "dog" script.
            val from = log.lines.size
            play()
            host.advance(1200.0) { log.ran("grandpa", id, from) && log.ran("dog", "dog", from) }
            assertTrue(log.ran("grandpa", id, from) && log.ran("dog", "dog", from), "$id: a part did not run to its end")
            // Both actors must be free of any activity before the next round starts.
            assertFalse(host.life.grandpa.hasActivity() || host.life.dog.hasActivity(), "$id: still in the activity")
        }
    }

    @Test
    fun `after his own sausage scenes the dog is free again and dog_play starts`() = actors.village("summer") { host, log ->
        val grandpa = host.life.grandpa
        repeat(2) {
            val from = log.lines.size
            // His life (updateActivity, as each frame calls it) picks the sausage scene now and then.
            repeat(1000) { if (!grandpa.hasActivity("dog_eats_sausage")) { grandpa.stopScript(); grandpa.updateActivity() } }
            assertTrue(host.advance(300.0) { log.ran("grandpa", "dog_eats_sausage", from) }, "his sausage scene did not run to its end")
        }
        // Sent only after two sausage scenes have ended, so a leftover hold on the dog would keep
        // the stick play from starting.
        host.life.runCommand("dog_play")
        assertTrue(host.advance(600.0) { grandpa.hasActivity("play_dog_stick") }, "dog_play did not start")
    }

    @Test
    fun `grandma_cat_play - grandma and the cat play under the tree`() = village { host, log ->
        host.scene(log, "grandma_cat_play", "cat_play_grandma", "grandma" to "goCatPlay", "cat" to "cat", sceneOf = { host.life.grandma.currentScene })
    }

    @Test
    fun `grandma_cat_play even variant - the cat under the tree takes grandma's request and plays its part`() = village { host, log ->
        host.scene(log, "playGrandmaCat(0)", "cat_play_grandma", "grandma" to "goCatPlay", "cat" to "cat", sceneOf = { host.life.grandma.currentScene }) {
            host.life.playGrandmaCat(0u)
        }
    }
}
