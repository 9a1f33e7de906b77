/*
 * Drives a Spine-animated dog in the landscape: it sets the dog's assets and speeds, layers tail
 * and head clips over the base animation, and supplies speed and length profiles for its start,
 * end, jump and entrance clips. Whenever a new entry starts on track 0, onAnimationEvent chooses a
 * tail for track 1 and a head for track 2 from the happy and headLevel flags and the current base
 * track name. For walk and run bases it hands off to updateWalkHeadTrack and updateRunHeadTrack. A
 * bone record is read from and written back to the landscape info as JSON. The life script
 * alternates between an in-place idle and GrandpaDogScript, and demo, entrance and standard
 * scripts are started through loadThen.
 */
package dog

import app.command.ActionTask
import app.landscape.LandscapeView
import animal.behavior.Animal
import animal.behavior.AnimalState
import animal.behavior.AnimalWalkScript
import app.scene.ActivityResult
import app.scene.ScriptSpineActor
import app.spine.actor.SpineLandscapeActor
import app.spine.actor.TrackOptions
import color.ColorTransform
import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import level.LevelInfo.LevelId
import math.MathHelper
import math.Vector2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import rs.core.task.AsyncTask
import util.CollectionsUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlin.random.Random

class DogActor : Animal {
    /**
     * Bone position record. toJson writes the keys "x" and "level" that the JSON constructor
     * reads, so its output can be read back into an equal-valued BoneData.
     */
    class BoneData(val x: Float, val levelId: LevelId) {
        constructor(json: JsonObject) : this(
            JsonUtils.getFloat(json, "x"),
            LevelId.fromId(JsonUtils.getString(json, "level"))
        ) {
            // A level string that resolves to UNDEF fails this check with IllegalStateException,
            // so a bad saved bone makes readLandscapeInfo throw instead of yielding a bone on no
            // level.
            check(levelId != LevelId.UNDEF)
        }

        fun toJson(): JsonObject {
            // LinkedHashMap keeps insertion order, so "x" is written before "level".
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtils.putFloat(map, "x", x)
            JsonUtils.putString(map, "level", levelId.id)
            return JsonObject(map)
        }
    }

    private val view: LandscapeView

    private var defaultSkin = "dirt/summer"

    /**
     * When false, neither head update installs a new track-2 clip: the run update only delays
     * track 2, and the walk update leaves the current head playing.
     */
    private var transitionEnabled = true
    private var headEnabled = true
    private var profileVisible = false
    private var bone: BoneData? = null
    private var idleTime = 0L
    private var happy = false
    private var holdingBone = false
    /**
     * Above 0.5, every head chooser in this class picks the looping "idle/tracks/head_stick" clip.
     */
    private var headLevel = 0f

    constructor(view: LandscapeView) : this(view, SpineObject(view.spineRenderer, view.context.spineManager))

    constructor(view: LandscapeView, body: DisplayObject) : super(view, body) {
        this.view = view
        initialAnimation = "walk/default"

        name = "dog"
        assetName = "dog"
        atlasName = "dog"
        textureNames = arrayOf("dog.skel")
        flipState = 2
        scale = 0.09374999f
        walkSpeed = 130f
        runSpeed = 420f
        setIdleRange(2000L..5000L)
    }

    /**
     * The track-2 head clip is replaced only when the approach time is strictly longer than the
     * clip's real play time. For example, a 1.2 s clip at a combined scale of 2 plays in 0.6 s, so
     * the approach must exceed 0.6 s.
     */
    private fun updateRunHeadTrack(transitionSecond: Float) {
        val script = this.script ?: return

        val track = if (headLevel > 0.5f) Pair("idle/tracks/head_stick", true)
        else if (happy) {
            Pair(headTracks.random(), false)
        } else {
            val items = listOf(
                Pair(script.skeletonActor.baseAnimationName + "/tracks/default_head", false),
                Pair("idle/tracks/head_barks", false)
            )
            items.random()
        }

        // can do head transition?
        val approachTime = script.getApproachTime()
        // This multiplies the script-wide scale by the per-track scale, so dividing the clip
        // duration by it gives the real playing time.
        val timeScale = script.timeScale * script.getAnimationTimeScale(2, track.first)
        if (approachTime > spineObject.state.getAnimationDuration(track.first) / timeScale && transitionEnabled) {
            script.task.setAnimation(
                2,
                TrackOptions(
                    track.first, track.second,
                    reversed = false,
                    pause = false,
                    startTime = 0f,
                    mixDuration = transitionSecond
                )
            )
        } else {
            // A non-finite mix falls back to a 0.1 s delay on the head track.
            script.task.delay(2, if (transitionSecond.isFinite()) transitionSecond else 0.1f)
        }
        // The tail track is delayed 0.1 s whichever branch ran.
        script.task.delay(1, 0.1f)
    }

    private fun onHeadTrackEvent(
        dog: DogActor,
        state: SpineAnimationState,
        type: Int,
        entry: SpineTrackEntry,
        name: String
    ) {
        // The second argument is the kind of report: only the completion (COMPLETE) chains a new
        // walk head track; other reports are ignored.
        if (type == SpineTrackEntry.COMPLETE) {
            // Each walk head entry gets this listener, so each completed head picks and installs
            // the next one. The chain stops once the approach is shorter than the chosen clip or
            // transitionEnabled is false.
            dog.updateWalkHeadTrack()
        }
    }

    /**
     * NaN is the default so that setAnimation() receives no usable mix duration unless the caller passes
     * one.
     */
    private fun updateWalkHeadTrack(transitionSecond: Float = Float.NaN) {
        val script = this.script ?: return
        // Uses the same chooser as the run update, except that a dog that is neither holding a
        // stick nor happy picks from the 19 walkTracks clips.
        val track = if (headLevel > 0.5f) Pair("idle/tracks/head_stick", true)
        else if (happy) {
            Pair(headTracks.random(), false)
        } else {
            Pair(walkTracks.random(), false)
        }

        // can do head transition?
        val approachTime = script.getApproachTime()
        val timeScale = script.timeScale * script.getAnimationTimeScale(2, track.first)
        // Unlike the run head update this accepts an approach equal to the track length, and it
        // installs a listener so the next walk head track is picked when this one completes.
        if (approachTime >= spineObject.state.getAnimationDuration(track.first) / timeScale && transitionEnabled) {
            val entry = script.task.setAnimation(
                2, TrackOptions(
                    track.first,
                    track.second,
                    reversed = false,
                    pause = false,
                    startTime = 0f,
                    mixDuration = transitionSecond
                )
            )
            // The listener is attached only when a new entry was actually started, so the COMPLETE
            // chain continues only from heads this method installed.
            entry?.setListener { state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String ->
                onHeadTrackEvent(
                    this,
                    state,
                    type,
                    entry,
                    name
                )
            }
        }
        script.task.delay(1, 0.1f)
    }

    private fun updateSkin() {
        // The season id "winter" selects the snow skin, and every other season selects the summer
        // skin.
        spineObject.skeleton.setSkin(if (landscape.context.seasonModel.seasonId == "winter") "dirt/snow" else "dirt/summer")
    }

    protected override fun acceptsScriptRequest(request: String): Boolean {
        val current = script
        // A null script fails the is-check, so no script means the request is refused.
        return current is ScriptSpineActor && current.resolveActivity(request) == ActivityResult.ACCEPT
    }

    protected override fun initSpineSlots() {
        spineObject.stateData.addEvent("scene/digs/dino_scull", 790, "snd")
        // The profile slot starts fully transparent, which matches profileVisible's false default,
        // so the first effective setProfileVisible call is one with true.
        spineObject.setSlotColorTransform("Dog_profile-sausage_1", ColorTransform.create(0f))
        // copyOf(8) gives the slot its own 8-entry array, truncated or padded with zeros, so later
        // changes to the shadow color's data do not reach this slot.
        spineObject.setSlotColorTransform("Shadow", life.getShadowColor().data.copyOf(8))
    }

    protected override fun readLandscapeInfo(landscapeInfo: LandscapeInfo) {
        // An absent key gives null and leaves the bone unset. A present value that is not a JSON
        // object makes the cast throw ClassCastException.
        val bone = landscapeInfo.getJson("bone") as JsonObject?
        if (bone != null) {
            setBone(BoneData(bone))
        }
    }

    protected override fun updateAttachments() {
        // bone_1 is shown only while holdingBone is true. The skin is refreshed on every call so
        // that a season change takes effect.
        if (holdingBone) {
            spineObject.setAttachment("bone_1", "bone_1")
        }
        updateSkin()
    }

    protected override fun makeEntrance(direction: Float) {
        // Every entrance starts GrandpaDogScript at enterFromRoad through runAddEntrance.
        runAddEntrance()
    }

    override fun poseActivity(pose: AnimalState): ActionTask {
        return PoseController(pose)
    }

    protected override fun createWalkScript(): AnimalWalkScript {
        // PeeingDog also serves as the in-place idle that createLifeScript returns on alternate
        // calls.
        return PeeingDog()
    }

    override fun getAnimationLength(animName: String): Float {
        if (animName == "walk/end") {
            // The walk end holds full walk speed for the first 27/28 of the clip and decelerates
            // to zero over the last 1/28, the same profile getSpeedAt uses for "walk/end".
            val decelStart = 27f / 28f
            val stopPoint = Vector2(1f, 0f)
            val decelDistance = MathHelper.interpolateCurve(Vector2(decelStart, walkSpeed), stopPoint)
            val walkEndDistance = decelStart * walkSpeed + decelDistance
            var name = animName
            // If "walk/end" is missing from the skeleton, the name falls back to "walk/end_left"
            // and then to "walk/end_right".
            if (!spineObject.state.hasAnimation(name)) {
                name = "walk/end_left"
            }
            return computeAnimationLength(
                if (!spineObject.state.hasAnimation(name)) "walk/end_right" else name,
                walkSpeed * speedMultiplier,
                walkEndDistance / walkSpeed
            ) / 1.4f
        } else if (animName == "run/end") {
            val decelEnd = 11f / 36f
            val holdEnd = 30f / 36f
            // The run end distance adds three segments that match getSpeedAt: a curve from
            // runSpeed at 0 to walkSpeed at 11/36, walkSpeed held for 19/36 (that is, 30/36 minus
            // 11/36), and a curve to zero from 30/36 to 1. Dividing by runSpeed gives the fraction
            // passed to computeAnimationLength.
            val runEndDistance = MathHelper.interpolateCurve(Vector2(0f, runSpeed), Vector2(decelEnd, walkSpeed)) +
                walkSpeed * (19f / 36f) +
                MathHelper.interpolateCurve(Vector2(holdEnd, walkSpeed), Vector2(1f, 0f))
            return computeAnimationLength(animName, runSpeed, runEndDistance / runSpeed)
        }
        return super.getAnimationLength(animName)
    }

    override fun onAnimationEvent(track: Int, options: TrackOptions, entry: SpineTrackEntry?) {
        val script = this.script ?: return
        // Only events on the base track 0 reselect the tail and head.
        if (track == 0) {
            // Skip when the base entry already has a head track playing, or when this entry is an
            // interruption, so an existing head or tail choice is not replaced.
            if (entry == trackEntries[0] && script.task.hasTrack(2) || options.isInterrupting()) {
                return
            }

            // Removing the listeners first stops a previous walk head's COMPLETE handler from
            // chaining a new head over the one chosen below.
            trackEntries[2]?.removeListener()
            trackEntries[1]?.removeListener()

            // A happy dog always wags tail_happy at normal speed. Otherwise one of three tails is
            // picked, and tail_happy then plays at a random speed from 0.4 up to, but not
            // including, 0.6.
            val body = if (happy) {
                Pair("idle/tracks/tail_happy", 1f)
            } else {
                val items = listOf(
                    Pair("idle/tracks/tail_1", 1f),
                    Pair("idle/tracks/tail_2", 1f),
                    Pair("idle/tracks/tail_happy", Random.nextFloat() * 0.2f + 0.4f)
                )
                items.random()
            }
            // This head is used only by the start/end branch below, and only when headLevel is
            // above 0.5.
            val head = if (headLevel > 0.5f) Pair("idle/tracks/head_stick", true)
            else if (happy) {
                val items = listOf(
                    Pair("idle/tracks/head_2", false),
                    Pair("idle/tracks/head_barks", false),
                    Pair("idle/tracks/head_breath", false)
                )
                items.random()
            } else {
                val items = listOf(
                    Pair<String, Boolean>(script.skeletonActor.baseAnimationName + "/tracks/default_head", false),
                    Pair<String, Boolean>("idle/tracks/head_barks", false)
                )
                items.random()
            }

            // The branches are tested in order, so "run/run_walk" and "run/walk_run" are always
            // handled by the walk and run head updates, even though they also appear in the third
            // set.
            if (setOf("run/run_walk", "walk/default", "walk/stay").contains(trackNames[0])) {
                updateWalkHeadTrack(options.getMix())
            } else if (setOf("run/walk_run", "run/default").contains(trackNames[0])) {
                updateRunHeadTrack(options.getMix())
            } else if (setOf("walk/start", "walk/end", "run/start", "run/end", "run/walk_run", "run/run_walk").contains(
                    trackNames[0]
                )
            ) {
                // On start and end clips, track 2 is touched only for the stick head. The pause
                // flag follows the base entry's reversal.
                if (headLevel > 0.5f) {
                    script.task.setAnimation(
                        2, TrackOptions(
                            head.first,
                            head.second,
                            reversed = false,
                            pause = options.isReversed(),
                            startTime = 0f,
                            mixDuration = options.getMix()
                        )
                    )
                }
            } else if (trackNames[0].startsWith("idle/") && !trackNames[0].startsWith("idle/new")) {
                // Idle bases, except names starting with "idle/new", get a looping tail on track 1
                // while the head track is held by a delay.
                script.task.setAnimation(
                    1, TrackOptions(
                        body.first,
                        true,
                        reversed = false,
                        pause = options.isReversed(),
                        startTime = 0f,
                        mixDuration = options.getMix()
                    )
                )
                script.task.delay(2, if (options.getMix().isFinite()) options.getMix() else 0.3f)
                // Applied after setAnimation() so the randomized tail speed affects the newly started
                // entry.
                trackEntries[1]?.timeScale = body.second
            } else {
                val defaultDelay = 0.35f
                // A jump delays the tail and puts the one-shot "jump/default_head_stick" clip on
                // the head track.
                if (trackNames[0] == "jump/default") {
                    script.task.delay(
                        1, if (options.getMix().isFinite()) options.getMix() else 0.2f
                    )
                    script.task.setAnimation(
                        2, TrackOptions(
                            "jump/default_head_stick",
                            false,
                            reversed = false
                        )
                    )
                } else if (trackNames[0].startsWith("walk/turn")) {
                    // Turns delay both the tail and head tracks, using the mix when it is finite
                    // and 0.35 s otherwise.
                    script.task.delay(1, if (options.getMix().isFinite()) options.getMix() else 0.35f)
                    script.task.delay(2, if (options.getMix().isFinite()) options.getMix() else defaultDelay)
                } else if (trackNames[0] == "run/turn") {
                    script.task.delay(1, if (options.getMix().isFinite()) options.getMix() else 0.35f)
                    script.task.delay(2, if (options.getMix().isFinite()) options.getMix() else defaultDelay)
                } else {
                    // Any other base only delays the head track.
                    script.task.delay(2, if (options.getMix().isFinite()) options.getMix() else defaultDelay)
                }
            }
        }
    }

    override fun doScriptFinish(script: AsyncTask) {
        // A cancelled script ends the dog's run. Any other finish restarts the dog through
        // start().
        if (script.isCancelled) {
            return
        }
        start()
    }

    override fun getSpeedAt(name: String, progress: Float): Float {
        // Progress is clamped to 0..1 so out-of-range fractions give the edge speeds; the
        // "entrance_script/turn_walking_start" case uses the raw progress instead.
        val clamped = progress.coerceIn(0f, 1f)
        when (name) {
            "jump/default" -> {
                // Throws IllegalStateException when no base entry is playing. For example, clamped
                // 0.3 is below 4/11 (about 0.364), so the speed is 420 times the entry's time
                // scale.
                val entry = checkNotNull(trackEntries[0])
                val timeScale = entry.timeScale
                return (if (clamped < 4f / 11f) runSpeed else walkSpeed) * timeScale
            }

            "entrance_script/run" -> {
                return 40f
            }

            "entrance_script/start_run" -> {
                return 40f
            }

            "entrance_script/end_run" -> {
                return 40f
            }

            "entrance_script/turn_walking_start" -> {
                // Because this uses raw progress, the speed is 30 at progress 0.25 and 0 at
                // progress 1.
                return (1f - progress) * (40f)
            }

            "entrance_script/walking" -> {
                return 40f
            }

            "walk/start" -> {
                return MathHelper.interpolatePower(0f, 0f, 1f, walkSpeed, clamped, 0.25f)
            }

            "walk/end" -> {
                val decelStart = 27f / 28f
                // For example, at clamped = 55/56, halfway through the final 1/28, the speed is
                // walkSpeed / 2.
                return if (clamped < decelStart) walkSpeed else MathHelper.ratioClamped(clamped, decelStart, 1f) * (0f - walkSpeed) + walkSpeed
            }

            "walk/stay" -> {
                return 0f
            }

            "run/end" -> {
                if (clamped < 30f / 36f) {
                    // First segment example: at clamped 11/72 the ratio is 0.5, giving 0.5 × (130
                    // − 420) + 420 = 275 with the constructor speeds.
                    return MathHelper.ratioClamped(
                        clamped,
                        0f,
                        11f / 36f
                    ) * (walkSpeed - runSpeed) + runSpeed
                }
                return MathHelper.ratioClamped(
                    clamped,
                    30f / 36f,
                    1f
                ) * (0f - walkSpeed) + walkSpeed
            }
        }

        // Any clip name not listed here takes the base class profile.
        return super.getSpeedAt(name, progress)
    }

    /** Whether the dog carries the bone in its mouth (the bone_1 attachment is shown). */
    fun isHoldingBone(): Boolean = holdingBone

    fun setBoneVisible(visible: Boolean) {
        // Only the flag changes here; the bone_1 attachment is applied later by updateAttachments.
        holdingBone = visible
    }

    /** A free dog carrying a bone is idle too: its life buries the bone (buryBoneAhead) or carries it elsewhere. */
    override fun isIdle(): Boolean = super.isIdle() || holdingBone && !hasActivity() && !isBlocked

    private var idled = false

    /**
     * After its entrance (makeEntrance) the dog lives by GrandpaDogScript: from where it stands when in
     * view, after an idle in place (PeeingDog); once out of view or hidden, shown and placed anew
     * (chooseNextAction).
     */
    override fun createLifeScript(): ScriptSpineActor {
        // Each call flips idled only while the dog is in view. Starting from false, an in-view
        // call returns the walk script, and the next in-view call returns GrandpaDogScript. An
        // out-of-view call resets idled to false.
        idled = !idled && isInView
        if (idled) return createWalkScript()
        if (isInView) return GrandpaDogScript()
        // Off view, the dog is made visible and its script starts at chooseNextAction.
        isVisible = true
        return GrandpaDogScript(GrandpaDogScript::chooseNextAction)
    }

    fun setTransitionEnabled(value: Boolean) {
        transitionEnabled = value
    }

    fun getBone(): BoneData? {
        return bone
    }

    fun setBone(value: BoneData?) {
        // BoneData is a plain class, so this compares references. A new BoneData with the same
        // values is still stored and written, and null is passed on to setAttribute as it is.
        if (this.bone == value) return
        this.bone = value
        landscapeInfo.setAttribute("bone", value?.toJson())
    }

    fun getIdleTime(): Long {
        return idleTime
    }

    fun setIdleTime(value: Long) {
        idleTime = value
    }

    fun runRandomScript() {
        // Picks one of four demo ids. The !! throws a NullPointerException if pick returns null.
        val id = CollectionsUtil.pick(arrayOf("bone", "dinoSkull", "helmet", "chest"))!!
        loadThen {
            // The demo id is captured in the GrandpaDogScript callback, which hands it to
            // playDemo.
            runDemoScript(this, id, it)
        }
    }

    fun runAddEntrance() {
        loadThen { addEntranceScript(this, it) }
    }

    fun runScriptOnTrack() {
        loadThen { runStandardScript(this, it) }
    }

    fun setProfileVisible(value: Boolean) {
        if (profileVisible == value) return

        profileVisible = value
        // The equality check above skips this call when the value is unchanged. A transform of 1
        // shows the profile slot and 0 hides it.
        spineObject.setSlotColorTransform("Dog_profile-sausage_1", ColorTransform.create(if (value) 1f else 0f))
    }

    companion object {
        /**
         * The 19 walk head clips that updateWalkHeadTrack picks at random when the dog is neither
         * happy nor holding a stick.
         */
        private val walkTracks = arrayOf(
            "walk/tracks/11_track",
            "walk/tracks/12_track",
            "walk/tracks/21_track",
            "walk/tracks/22_track",
            "walk/tracks/31_track",
            "walk/tracks/32_track",
            "walk/tracks/41_track",
            "walk/tracks/42_track",
            "walk/tracks/51_track",
            "walk/tracks/61_track",
            "walk/tracks/62_track",
            "walk/tracks/71_track",
            "walk/tracks/72_track",
            "walk/tracks/81_track",
            "walk/tracks/82_track",
            "walk/tracks/83_track",
            "walk/tracks/91_track",
            "walk/tracks/92_track",
            "walk/tracks/93_track",
        )
        /**
         * The happy head clips, shared by both head updates.
         */
        private val headTracks =
            arrayOf(
                "idle/tracks/head_2",
                "idle/tracks/head_barks",
                "idle/tracks/head_breath"
            )

        private fun playDemo(id: String, script: GrandpaDogScript) {
            script.playDemo(id)
        }

        private fun runDemoScript(dog: DogActor, id: String, actor: SpineLandscapeActor) {
            dog.runScript(GrandpaDogScript { script: GrandpaDogScript ->
                playDemo(
                    id,
                    script
                )
            })
        }

        private fun addEntranceScript(dog: DogActor, actor: SpineLandscapeActor) {
            // Starts GrandpaDogScript at enterFromRoad instead of its default entry point.
            dog.runScript(GrandpaDogScript(GrandpaDogScript::enterFromRoad))
        }

        private fun runStandardScript(dog: DogActor, actor: SpineLandscapeActor) {
            // The standard script is GrandpaDogScript built with no entry callback.
            dog.runScript(
                GrandpaDogScript()
            )
        }
    }
}
