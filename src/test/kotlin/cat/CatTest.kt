/*
 * Tests the cats' own life and their commands. Each test starts a village in a season, drives the
 * cats by commands, direct calls or track points, and samples their state frame by frame through
 * advance predicates. catClips collects the first cat's track-0 clips, and wanderCallsFight starts
 * a road wander that schedules the fight at once. lifeGoesOn checks that the cat is back in a
 * ScriptCatWander within 10 s.
 */
package cat

import actors.runsToEnd
import actors.village
import animal.behavior.AnimalState
import animal.behavior.TargetFinder
import app.scene.WalkTarget
import util.DirectionUtils
import app.scene.ScriptSpineActor
import app.village.cat.CatFeedScript
import app.village.cat.CatGiveItemScript
import app.village.cat.ScriptCatWander
import host.VillageHost
import level.LevelInfo.LevelId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** The cats (own life, test_cat, cat, the winter and autumn tracks) and the rules they rest on. */
class CatTest {
    /** Track-0 clips the first cat plays while [seconds] pass. */
    private fun VillageHost.catClips(seconds: Double, each: () -> Unit = {}) = HashSet<String>().also { clips ->
        advance(seconds) {
            life.cat.spineObject.state.getCurrent(0)?.getAnimationName()?.let { clips.add(it) }
            each()
            // Returning false keeps advance running for the full span, so every frame is sampled.
            false
        }
    }

    /** The wander calls the fight after 10% of its walks on a level; this starts one on the road that calls it at once. */
    private fun VillageHost.wanderCallsFight() = life.cat.run {
        stopScript()
        setLocation(LevelId.ROAD)
        // The cat is placed at the middle of the viewport's x range before the wander starts.
        worldX = getViewportWorldXRange().center()
        // The callback stands in for the 10% chance, so this wander schedules the fight at once.
        runScript(ScriptCatWander { it.scheduleCatFight() })
    }

    private fun VillageHost.lifeGoesOn() =
        assertTrue(advance(10.0) { life.cat.currentScript is ScriptCatWander }, "the cat goes back to its own life")

    @Test
    fun `own life - the cat wanders from level to level, idles, leaves and comes back`() = village("summer") { host, log ->
        val cat = host.life.cat
        val levels = HashSet<LevelId>()
        val lives = HashSet<ScriptSpineActor>()
        val clips = host.catClips(300.0) {
            levels.add(cat.levelId)
            (cat.currentScript as? ScriptCatWander)?.let { lives.add(it) }
        }
        // UNDEF is left out, so at least two real levels must be visited within 300 s.
        assertTrue((levels - LevelId.UNDEF).size >= 2, "levels: $levels")
        // Two distinct wander instances, one of them ended uncancelled, show that the wander ends
        // and a new one starts.
        assertTrue(lives.size >= 2 && lives.any { it.isFinished && !it.isCancelled }, "its wander ends as it leaves and starts anew")
        assertTrue(log.has("run script: goTarget for cat"), "walks to targets")
        assertTrue(clips.any { it.startsWith("walk/") } && clips.any { it.startsWith("sit/") || it.startsWith("lie/") }, "walks and idles: $clips")
    }

    @Test
    fun `own life - the fight its wander calls - the second cat comes, they fight, then both go`() = village("summer") { host, _ ->
        val (cat, cat2) = host.life.cat to host.life.cat2
        host.wanderCallsFight()
        assertTrue(cat.hasActivity("cat_fight") && cat2.hasActivity("cat_fight"))
        var hidden = false
        // hidden latches to true once the second cat is out of sight on any frame.
        val clips = host.catClips(30.0) { hidden = hidden || !cat2.visible }
        assertTrue("scene/cats_fight/cats_fight" in clips && hidden, "the fight is played on the first cat: $clips")
        // currentScript?.isFinished != false holds when the second cat has no script or its script
        // is finished.
        assertTrue(host.advance(60.0) { !cat.hasActivity() && !cat2.hasActivity() && cat2.currentScript?.isFinished != false }, "both leave the fight")
        assertTrue(cat2.getViewportWorldXRange().let { cat2.worldX < it.min || cat2.worldX > it.max }, "the second cat runs off")
        host.lifeGoesOn()
    }

    @Test
    fun `a fight the wander calls while the second cat still leaves the last one - both go again`() = village("summer") { host, _ ->
        val (cat, cat2) = host.life.cat to host.life.cat2
        host.wanderCallsFight()
        assertTrue(host.advance(60.0) { !cat.hasActivity() } && cat2.hasActivity("cat_fight"), "the second cat leaves after the first")
        // The second fight is called while the second cat is still leaving the first.
        host.wanderCallsFight()
        assertTrue(host.advance(90.0) { !cat.hasActivity() && !cat2.hasActivity() && cat2.currentScript?.isFinished != false }, "both leave the fight")
    }

    @ParameterizedTest
    @ValueSource(strings = ["cat_fight", "1"])
    fun `cat_fight and 1 - the cat enters the road, its wander brings the fight, both cats fight and go`(trigger: String) = village("summer") { host, log ->
        val (cat, cat2) = host.life.cat to host.life.cat2
        // The wander brings the fight after 10% of its walks, so the command is given until one does.
        var tries = 0
        // At most 300 tries: the check runs before the increment, so tries ends at 301 if no fight
        // ever comes.
        while (!cat.hasActivity("cat_fight") && tries++ < 300) {
            host.life.runCommand(trigger)
            val script = cat.currentScript as ScriptCatWander
            assertEquals(LevelId.ROAD, cat.levelId)
            // Trigger 1 gives the wander flag 0, and cat_fight gives flag 1.
            assertEquals(if (trigger == "1") 0 else 1, script.flags, "the fight's debug flag")
            // Each try ends when the fight begins or when that wander finishes without one.
            host.advance(60.0) { cat.hasActivity("cat_fight") || script.isFinished }
        }
        assertTrue(cat2.hasActivity("cat_fight"), "after $tries tries")
        val clips = host.catClips(30.0)
        assertTrue("scene/cats_fight/cats_fight" in clips, "$clips")
        assertTrue(host.advance(60.0) { !cat.hasActivity() && !cat2.hasActivity() && cat2.currentScript?.isFinished != false }, "both leave the fight")
        host.lifeGoesOn()
    }

    @Test
    fun `own life - a long walk's leg heads toward the target's depth`() = village("summer") { host, _ ->
        val cat = host.life.cat
        // The target lies 3000 units ahead in the cat's facing and 300 deeper, and the leg found
        // must lie strictly between the two depths.
        val far = WalkTarget(cat.worldX + DirectionUtils.sign(cat.direction) * 3000f, cat.worldZ + 300f)
        val leg = checkNotNull(TargetFinder(cat).findTarget(far))
        // The bounds are strict: a leg at the cat's own depth or at the target's depth fails.
        assertTrue(leg.z > cat.worldZ && leg.z < far.z, "leg z ${leg.z} from ${cat.worldZ} toward ${far.z}")
    }

    @Test
    fun `test_cat restarts the cat's life once it is free`() = village("summer") { host, log ->
        val s = host.runsToEnd(log, "cat") { host.life.runCommand("test_cat") }
        // test_cat leads to a ScriptCatWander as the next script once the cat is free.
        assertTrue(s is ScriptCatWander)
        host.lifeGoesOn()
    }

    @Test
    fun `cat looks at the viewer, then lives on`() = village("summer") { host, log ->
        host.runsToEnd(log, "cat", "look") { host.life.runCommand("cat") }
        host.lifeGoesOn()
    }

    @Test
    fun `winter track - the bowl is put out and the cat drinks from it`() = village("winter") { host, log ->
        val bowl = host.life.milkBowlState
        val s = host.runsToEnd(log, "cat") { host.landscape.trackPoint("winter") }
        assertTrue(s is CatFeedScript)
        assertTrue(log.has("run script: goTarget for cat"), "walks to the bowl")
        // fill() sets amount to 1, so any drinking leaves it below 1, and isDrinking must be
        // cleared afterwards.
        assertTrue(bowl.isPresent && bowl.amount < 1f, "drank: ${bowl.amount}")
        assertFalse(bowl.isDrinking)
        host.lifeGoesOn()
    }

    @Test
    fun `autumn track - the cat brings its catch, sits by it and walks off`() = village("autumn") { host, log ->
        val clips = HashSet<String>()
        val s = host.runsToEnd(log, "cat", eachFrame = { host.life.cat.spineObject.state.getCurrent(0)?.getAnimationName()?.let { clips.add(it) } }) {
            host.landscape.trackPoint("autumn")
        }
        assertTrue(s is CatGiveItemScript)
        assertTrue("scene/give_item/drop" in clips, "$clips")
        // The exit script's finish line must follow its run line.
        assertTrue(log.indexOf("finish script: exit for cat", log.indexOf("run script: exit for cat")) > 0, "leaves the scene")
        host.lifeGoesOn()
    }

    @Test
    fun `life - a script ending on its own hands back to the life, a cancelled one and the second cat's do not`() = village("summer") { host, log ->
        val cat = host.life.cat
        val look = host.runsToEnd(log, "cat", "look") { cat.lookAt() }
        host.lifeGoesOn()
        // After lifeGoesOn, the wander must be running, not just set as the current script.
        assertTrue((cat.currentScript as ScriptSpineActor).isRunning)
        // The life script opens with the idle pause (1-4 s) before the cat walks in.
        assertFalse(look.isCancelled)
        cat.lookAt()
        val first = cat.currentScript
        // A second lookAt cancels the first, and the look it starts stays the current script
        // rather than a new wander.
        cat.lookAt()
        assertTrue(first!!.isCancelled)
        assertEquals("look", (cat.currentScript as ScriptSpineActor).scriptId, "a cancelled script starts no life")
        // The second cat only shows up for fights: after a script it stays out.
        val cat2 = host.life.cat2
        assertNull(cat2.currentScript)
        cat2.lookAt()
        val s = cat2.currentScript as ScriptSpineActor
        host.advance(10.0) { s.isFinished }
        assertTrue(s.isFinished)
        host.advance(5.0)
        // Five seconds after its script, the second cat runs nothing unless a fight claims it, and
        // it stands.
        assertTrue(cat2.currentScript == null || cat2.hasActivity("cat_fight"), "no life of its own, only the fights the first cat's wander calls")
        assertEquals(AnimalState.STAND, cat2.pose)
    }
}
