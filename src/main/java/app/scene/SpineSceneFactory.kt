/*
 * Loads Spine skeletons from the grandpa archive in the current landscape's resource directory and
 * turns them into positioned actors in the village scene. Each load method builds a SpineLoadTask,
 * hooks a completion handler that hands the loaded object to the caller only on success without
 * cancellation, and returns the task to the caller. The place methods then wrap such an object in
 * a SpineLandscapeActor set at a navigation node position and add it to the lifecycle's container.
 * Sausage and stick actors are cached on the lifecycle so repeated requests share one actor, and
 * the season id from the landscape model selects skins and visibility.
 */
package app.scene

import app.grandpa.SpineRegistry
import app.spine.actor.SpineLandscapeActor
import math.Vector2
import rs.core.event.EventListener
import rs.core.task.TaskEvent
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

/**
 * Keeps no scene state of its own; cached actors live on the lifecycle, and the landscape is
 * reached through it on every access.
 */
class SpineSceneFactory(
    private val life: VillageLifePart,
) {
    /**
     * The path reads `landscape` lazily on every access, so it follows whatever landscape the lifecycle
     * currently returns.
     */
    private val grandpaZipPath get() = "${landscape.getResourceDir()}/grandpa.zip"
    /**
     * A getter, not a stored value, so each call asks the lifecycle again instead of holding a
     * landscape reference.
     */
    private val landscape get() = life.getLandscape()

    fun loadWoodLog(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, landscape.getAssetLoader(), grandpaZipPath, "grandpa", arrayOf("wood_log.skel"))
        // If the task fails or is cancelled, onLoaded is never called, so a caller cannot rely on
        // it to learn that loading has ended.
        task.onFinishCallbackFun = { _ ->
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    fun loadTree(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, landscape.getAssetLoader(), grandpaZipPath, "grandpa", arrayOf("tree.skel"))
        task.onFinishCallbackFun = { _ ->
            if (!task.isCancelled && task.isSuccess) {
                // requireNotNull throws IllegalArgumentException if a task reports success without
                // an object.
                val obj = requireNotNull(task.obj)
                val data = obj.stateData
                // These event registrations run before onLoaded, so the caller receives an object
                // whose state data already carries them.
                data.addEvent("kick_apple_tree", 57, "snd")
                data.addEvent("shake_apple_tree", 63, "snd")
                data.addEvent("shake_apple_tree_mega", 70, "snd")
                data.addEvent("shake_apple_tree_mega", 80, "snd")
                data.addEvent("shake_apple_tree_mega", 90, "snd")
                data.addEvent("shake_apple_tree_mega", 100, "snd")
                data.addEvent("shake_apple_tree_mega", 112, "snd")
                data.addEvent("shake_apple_tree_mega", 117, "snd")
                data.addEvent("shake_apple_tree_mega2", 69, "snd")
                data.addEvent("shake_apple_tree_mega2", 79, "snd")
                data.addEvent("shake_apple_tree_mega2", 89, "snd")
                data.addEvent("shake_apple_tree_mega2", 99, "snd")
                data.addEvent("shake_apple_tree_mega2", 111, "snd")
                data.addEvent("shake_apple_tree_mega2", 116, "snd")
                onLoaded(task.obj)
            }
        }
        return task
    }

    fun loadTreeAdd(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, landscape.getAssetLoader(), grandpaZipPath, "grandpa", arrayOf("tree_add.skel"))
        task.onFinishCallbackFun = { _ ->
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    fun loadWell(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, landscape.getAssetLoader(), grandpaZipPath, "grandpa", arrayOf("well.skel"))
        task.onFinishCallbackFun = { _ ->
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    /**
     * A cached actor that is already loaded gets the callback at once; one still loading gets it
     * later through readySignal.
     */
    fun getOrCreateSausage(onLoaded: ((SpineLandscapeActor) -> Unit)? = null): SpineLandscapeActor {
        val sausage = life.sausage
        if (sausage != null) {
            if (sausage.isLoaded) {
                onLoaded?.invoke(sausage)
            } else {
                sausage.readySignal.add {
                    onLoaded?.invoke(sausage)
                }
            }
            return sausage
        }

        // The new actor is cached right after creation, so a later call made while it is still
        // loading attaches to readySignal instead of creating a second actor.
        val actor = createSpineActor("grandpa", "sosiska", "grandpa", "animation", 0.78124994f) { onLoaded?.invoke(it) }
        life.sausage = actor
        return actor
    }

    /**
     * Same flow as getOrCreateSausage, using the stick skeleton and life.stick.
     */
    fun getOrCreateStick(onLoaded: ((SpineLandscapeActor) -> Unit)? = null): SpineLandscapeActor {
        val stick = life.stick
        if (stick != null) {
            if (stick.isLoaded) {
                onLoaded?.invoke(stick)
            } else {
                stick.readySignal.add {
                    onLoaded?.invoke(stick)
                }
            }
            return stick
        }

        val actor = createSpineActor("grandpa", "stick", "grandpa", "animation", 0.78124994f) { onLoaded?.invoke(it) }
        life.stick = actor
        return actor
    }

    fun placeSnowman(snowmanObj: rs.lib.mp.spine.SpineObject?) {
        // A null object, as loadSnowman can pass, is ignored and nothing is added.
        if (snowmanObj == null) return
        val spot = life.navigation.getNode(8).getPosition()
            .offset(Vector2(90f, -80f))
        val actor = SpineLandscapeActor(landscape.getStage(), snowmanObj)
        actor.name = "snowman_spn"
        actor.setInitialAnimation("idle")
        actor.zOrderUpdateEnabled = true
        actor.scale = 0.78124994f
        actor.setFlipState(1)
        // The node's first coordinate becomes worldX and its second feeds worldZ, while worldY is
        // fixed at 0.
        actor.worldX = spot.coords()[0]
        actor.worldY = 0f
        actor.worldZ = spot.coords()[1] + 1f
        actor.updateBounds()
        life.getContainer().addChild(actor)
        // The snowman is added in every season but shown only when the season id is "winter".
        actor.isVisible = landscape.context.model.season.getId() == "winter"
        snowmanObj.defaultMix = 0f
        snowmanObj.playing = true
        SpineRegistry.prepare(snowmanObj)
        SpineRegistry.register(snowmanObj)
    }

    fun placeStump(stumpObj: rs.lib.mp.spine.SpineObject) {
        val skin = landscape.context.model.season.getId()
        // The skin is set before setToSetupPose so the reset pose uses the seasonal skin's
        // attachments.
        stumpObj.skeleton.skin = skin
        stumpObj.skeleton.setToSetupPose()
        stumpObj.state.setAnimation(0, "animation", true)
        val spot = life.navigation.getNode(35).getPosition()
        val actor = SpineLandscapeActor(landscape.getStage(), stumpObj)
        actor.setInitialAnimation("animation")
        actor.name = "stump_spn"
        actor.zOrderUpdateEnabled = true
        actor.scale = 0.78124994f
        actor.worldX = spot.coords()[0]
        actor.worldY = 0f
        actor.worldZ = spot.coords()[1] + 2f
        actor.updateBounds()
        life.getContainer().addChild(actor)
    }

    /**
     * Unlike the other place methods, this one returns the actor so the caller can keep a handle
     * to it.
     */
    fun placeTree(treeObj: rs.lib.mp.spine.SpineObject): SpineLandscapeActor {
        val spot = life.navigation.getNode(8).getPosition()
        val actor = SpineLandscapeActor(landscape.getStage(), treeObj)
        actor.name = "tree_spn"
        actor.setInitialAnimation("idle")
        actor.zOrderUpdateEnabled = true
        actor.scale = 0.78124994f
        actor.worldX = spot.coords()[0]
        actor.worldZ = spot.coords()[1]
        actor.updateBounds()
        life.getContainer().addChild(actor)
        val skin = landscape.context.model.season.getId()
        treeObj.defaultMix = 0.25f
        treeObj.playing = true
        treeObj.skeleton.skin = skin
        treeObj.skeleton.setToSetupPose()
        treeObj.setAttachmentColor("tree_shadow", life.getShadowColor())
        treeObj.state.setAnimation(0, "idle", true)
        // The storm animation loops on track 1 alongside idle on track 0, but with alpha 0 it has
        // no visible effect until its track alpha is raised.
        val trackEntry = treeObj.state.setAnimation(1, "idle_storm", true)
        trackEntry.setAlpha(0f)
        treeObj.setAttachment("swing", "")
        treeObj.setAttachment("swing2", "")
        return actor
    }

    fun placeTreeAdd(spineObject: rs.lib.mp.spine.SpineObject) {
        val spot = life.navigation.getNode(8).getPosition()
        val actor = SpineLandscapeActor(landscape.getStage(), spineObject)
        actor.name = "tree_add_spn"
        actor.setInitialAnimation("storm_leaf")
        actor.zOrderUpdateEnabled = true
        actor.scale = 0.78124994f
        actor.worldX = spot.coords()[0]
        actor.worldY = 0f
        actor.worldZ = spot.coords()[1] + 1f
        actor.updateBounds()
        life.getContainer().addChild(actor)
        val skin = landscape.context.model.season.getId()
        // The extra tree layer is added in every season but shown only when the season id is
        // "autumn" or "winter".
        actor.isVisible = listOf("autumn", "winter").contains(skin)
        spineObject.defaultMix = 0f
        spineObject.playing = true
        spineObject.useCulling = false
    }

    fun placeWell(wellObj: rs.lib.mp.spine.SpineObject) {
        val skin = landscape.context.model.season.getId()
        // Same order as placeStump: seasonal skin first, then setup pose, before the slot color
        // transform and actor setup.
        wellObj.skeleton.skin = skin
        wellObj.skeleton.setToSetupPose()
        wellObj.setSlotColorTransform("well", floatArrayOf(
            1f, 1f,
            1f, 1f,
            0f, 0f,
            0f, 0f,
        ))
        val spot = life.navigation.getNode(33).getPosition()
        val actor = SpineLandscapeActor(landscape.getStage(), wellObj)
        actor.name = "well_spn"
        actor.setInitialAnimation("animation")
        actor.zOrderUpdateEnabled = true
        actor.scale = 0.78124994f
        actor.worldX = spot.coords()[0]
        actor.worldY = 0f
        actor.worldZ = spot.coords()[1] + 2f
        actor.updateBounds()
        life.getContainer().addChild(actor)
    }

    fun loadDoor(onLoaded: (SpineObject) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, landscape.getAssetLoader(), grandpaZipPath, "grandpa", arrayOf("door.skel"))
        // Completion is observed through onFinishSignal instead of onFinishCallbackFun, and the
        // callback type here is non-null.
        task.onFinishSignal.addListener(LoadedObjectListener(task, onLoaded))
        return task
    }

    /**
     * The actor starts hidden and loads its skeleton itself; once loading ends, onLoaded runs
     * first and the actor is added to the container afterward, but only if the lifecycle is not
     * disposed by then. If it is disposed, neither step happens and the actor never enters the
     * scene.
     */
    fun createSpineActor(
        fileName: String,
        skeletonName: String,
        atlasName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineLandscapeActor) -> Unit = {},
    ): SpineLandscapeActor {
        val actor = SpineLandscapeActor(landscape.getStage())
        actor.isVisible = false
        actor.name = skeletonName
        actor.setAssetName(fileName)
        actor.setAtlasName(atlasName)
        // The skeleton file name comes from skeletonName, so "stick" loads "stick.skel" from the
        // archive named by fileName.
        actor.setTextureNames(arrayOf("$skeletonName.skel"))
        actor.setInitialAnimation(defAnimation)
        actor.scale = scale
        actor.loadThen {
            if (!life.isDisposed) {
                onLoaded(actor)
                life.getContainer().addChild(actor)
            }
        }
        return actor
    }

    /**
     * onLoaded's parameter is nullable, matching placeSnowman, which accepts null.
     */
    fun loadSnowman(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, landscape.getAssetLoader(), grandpaZipPath, "grandpa", arrayOf("snowman.skel"))
        task.onFinishCallbackFun = { _ ->
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    /**
     * Holds the task it listens to, because the event value is not read; the object is taken from
     * the task itself.
     */
    private class LoadedObjectListener(
        private val task: SpineLoadTask,
        private val onLoaded: (SpineObject) -> Unit,
    ) : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            if (!task.isCancelled && task.isSuccess) {
                // checkNotNull throws IllegalStateException if a successful task has no object,
                // keeping the non-null contract of loadDoor's callback.
                onLoaded(checkNotNull(task.obj))
            }
        }
    }

    companion object
}
