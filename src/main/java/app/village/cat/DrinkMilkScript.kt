/*
 * Drives the cat at the milk bowl. onActivate claims the shared MilkBowlState by setting
 * isDrinking and lifts the cat to the bowl height at navigation node 2. Each reset then either
 * ends the scene or queues another randomly picked sip loop, and every loop except index 1 drains
 * the bowl while it plays. onDeactivate releases the bowl and stamps cat.idleTime, which
 * ScriptCatWander waits on before sending the cat back.
 */
package app.village.cat

import app.command.EndEvent
import app.command.PlayAnimationCommand
import common.DefaultConfig
import kotlin.random.Random
import app.text.NumberedNames
import rs.lib.mp.spine.SpineTrackEntry
import time.Clock
import village.MilkBowlState

class DrinkMilkScript : CatScript() {
    private val milkData: MilkBowlState
        get() = landscapeContext.milkBowlState

    override fun onResetHook() {
        // An unfilled bowl ends the scene at once; a filled but drained bowl plays the end clip
        // first.
        if (!milkData.isFilled) {
            enqueueCommand(EndEvent())
        } else {
            if (milkData.amount <= 0) {
                addPlayAnimation("scene/drink_milk/end")
                enqueueCommand(EndEvent())
            } else {
                val index = Random.nextInt(drinkAnimations.size)
                // Of the three loops, only index 1 leaves the milk untouched.
                enqueueCommand(MilkSipState(drinkAnimations[index], index != 1))
            }
        }
    }

    override fun onDeactivate() {
        actor.worldZ =
            navigation.getNode(2).getPosition().data[1] + MilkBowlState.bowlOffset
        milkData.isDrinking = false
        cat.idleTime = Clock.now()
    }

    override fun onActivate() {
        // Only one drinker at a time; MilkBowlTarget also stops offering itself while isDrinking
        // is set.
        check(!milkData.isDrinking)
        milkData.isDrinking = true

        actor.worldZ =
            navigation.getNode(2).getPosition().data[1] + MilkBowlState.bowlOffset
        spineObject.state.setEmptyAnimations(0f)
        if (!milkData.isFilled) {
            addPlayAnimation("scene/drink_milk/start")
                addPlayAnimation("scene/drink_milk/end")
            addPlayAnimation(if (Random.nextFloat() < 0.5f) "walk/tracks/look_face" else "walk/tracks/look_around")
        } else {
            addPlayAnimation("scene/drink_milk/start")
        }
    }

    inner class MilkSipState(name: String, private val drainsMilk: Boolean) :
        PlayAnimationCommand(name) {
        override fun update(delta: Float) {
            super.update(delta)
            if (drainsMilk) {
                val entry: SpineTrackEntry =
                    checkNotNull(getScript().skeletonActor.getTrackEntries()[0])
                // The share of the clip played this frame, scaled by game speed; dividing by
                // sipCount spreads one full drink over ten clip lengths. For example, a 2 s clip
                // with delta 0.1 at speed 1 removes 0.05 / 10 = 0.005 from amount.
                val drained: Float = delta *
                        DefaultConfig.time.getSpeed() / entry.trackDuration
                landscapeContext.milkBowlState.amount -=
                    drained / sipCount
            }
        }
    }

    companion object {
        private val drinkAnimations: Array<String> =
            NumberedNames.create("scene/drink_milk/loop", 3, 1)
    }

    private val sipCount = 10
}
