/*
 * Runs a scene in which a character flies a kite. On start it builds four actors as children of
 * the character: a textured rhombus kite, a 15-point tether rope and two loose tail ropes. The
 * queued script shows the kite, then unrolls it: it attaches physics ropes and grows their joint
 * length factor from 0 to 1 over 5 time units. While the ropes are attached, onUpdate pins the
 * tether to the character's hand and applies wind and a righting torque. After 18 elapsed time
 * units a reset rolls the kite back up and exits. The states and onUpdate share ropesAttached,
 * rollTime and the joints list.
 */
package app.grandpa

import app.scene.ScriptSpineActor
import app.scene.SpineAnimations
import color.ColorTransform
import math.MathHelper
import math.Vector2
import physics.PhysicsService
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.AssetLoader
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import app.command.ActionTask
import app.command.AnimationEvent
import app.command.AnimationStart
import app.command.DelayCommand
import app.command.EndEvent
import app.command.TurnCommand
import util.DirectionUtils
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

class GrandpaKiteScene() : GrandpaBase("grandpa_kite") {
    /**
     * A one-step task that reveals the kite, which onStart creates hidden, and finishes in the
     * same call.
     */
    inner class ShowKiteState : ActionTask() {
        override fun getName() = label; private val label: String
            get() = "showKite"

        override fun onStart() {
            kiteActor.visible = true
            finish()
        }
    }

    /**
     * Reverses the unroll: it shrinks the joints back to zero, detaches the ropes, then eases the
     * kite back into the character's hand.
     */
    inner class RollUpState : ActionTask() {
        override fun getName() = label; private val label: String
            get() = "rollUp"

        override fun onStart() {
            rollTime = 0f
            SpineAnimations.setAnimation(spineObject, 0, "stand", true)
        }

        override fun tick(dt: Float) {
            rollTime += dt
            // The factor falls linearly from 1 to 0. At rollTime 2 it is 1 - 0.4 = 0.6, and from
            // rollTime 5 on it is clamped to 0.
            val lengthFactor = 1 - min(max(rollTime / 5, 0f), 1f)
            updateJointLengths(lengthFactor)
            // Detaching clears the joints list, so after this the updateJointLengths call above
            // does nothing.
            if (ropesAttached && rollTime >= 5f) {
                detachRopes()
            }

            var settled = false
            if (!ropesAttached) {
                val centerObj = skeletonActor.getPoint("center_obj")
                val angle = maxAngle * -DirectionUtils.sign(skeletonActor.direction)
                // The exp form makes the easing independent of frame rate. At dt 0.016, t is about
                // 0.938, so each frame closes about 6% of the remaining gap.
                val t = exp(-dt * 4)
                kiteActor.worldX = centerObj.values[0] + (kiteActor.worldX - centerObj.values[0]) * t
                kiteActor.worldY = centerObj.values[1] + (kiteActor.worldY - centerObj.values[1]) * t
                kiteActor.rotation = MathHelper.lerp(
                    angle, kiteActor.rotation, t
                )
                // Because maxAngle is below 1 radian, the rotation test passes once the kite nears
                // its held tilt. The position must come within 1 unit on both axes.
                settled = abs(kiteActor.worldX - centerObj.values[0]) < 1 && abs(kiteActor.worldY - centerObj.values[1]) < 1 && abs(
                    kiteActor.rotation - 0f
                ) < 1
            }
            finishWhen(dt) { settled }
        }
    }

    /**
     * Attaches the ropes at zero length and lengthens them linearly to full over 5 time units. For
     * example, the factor is 0.4 at rollTime 2.
     */
    inner class UnrollState : ActionTask() {
        override fun getName() = label; private val label: String
            get() = "unroll"

        override fun onStart() {
            rollTime = 0f
            attachRopes()
            // Forcing the factor to 0 right after attaching makes every rope start collapsed at
            // the kite tip.
            updateJointLengths(0f)
            SpineAnimations.setAnimation(spineObject, 0, "stand", true)
        }

        override fun tick(dt: Float) {
            rollTime += dt
            val lengthFactor = min(max(rollTime / 5, 0f), 1f)
            updateJointLengths(lengthFactor)
            finishWhen(dt) { rollTime >= 5.0f }
        }
    }

    override fun onStart() {
        super.onStart()
        // The rhombus runs 33 above the origin and 60 below it, and 22 to each side. Its bottom
        // vertex (index 2) is the point every rope attaches to.
        val convexVertices = arrayOf(Vector2(0f, -33f), Vector2(22f, 0f), Vector2(0f, 60f), Vector2(-22f, 0f))
        val convex = Convex()
        convex.color = 0xffffff
        convex.setVertices(convexVertices)
        // 0.3548387 is 33/93: the widest row sits 33 units down a total height of 93, so the
        // texture maps without stretching.
        convex.setUvs(
            arrayOf(
                Vector2(0.5f, 0f),
                Vector2(1f, 0.3548387f),
                Vector2(0.5f, 1f),
                Vector2(0f, 0.3548387f)
            )
        )
        kiteActor = LandscapeActor(villageLandscape, convex)
        skeletonActor.addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.isZOrderUpdateEnabled = true
        kiteActor.visible = false
        kiteActor.coordinateSpace = 1
        kiteActor.worldX = skeletonActor.worldX
        // The kite is placed at y -360, so its bottom vertex lands at -300.
        kiteActor.worldY = -300f - convex.vertices[2].values[1]
        kiteActor.worldZ = skeletonActor.worldZ
        kiteActor.rotation = 0f

        val ropePoints = ArrayList<Vector2>()
        // The tether starts as a vertical chain above the character: y offsets -50, -70 and so on
        // down to -330, 20 apart.
        for (i in 0 until 15) {
            ropePoints.add(Vector2(skeletonActor.worldX, skeletonActor.worldY - 50f - i * 20f))
        }
        val ropePath = Path(landscapeContext.stage.stage.glContext, landscapeContext.container)
        ropePath.color = 0xffffff
        ropePath.setLineWidth(1.0f)
        ropePath.setStyle(4)
        ropePath.setPoints(ropePoints.toTypedArray())
        ropeActor = LandscapeActor(villageLandscape, ropePath)
        skeletonActor.addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.isZOrderUpdateEnabled = true
        ropeActor.visible = false
        ropeActor.coordinateSpace = 1
        ropeActor.worldX = 0f
        ropeActor.worldY = 0f
        ropeActor.worldZ = skeletonActor.worldZ

        val freeRopePoints1 = ArrayList<Vector2>()
        // The tail hangs straight down from the kite tip: 8 points 36 apart, spanning 252. The
        // second tail below uses 24-unit spacing and spans 168.
        for (i in 0 until 8) {
            freeRopePoints1.add(
                Vector2(
                    kiteActor.worldX + convex.vertices[2].values[0],
                    kiteActor.worldY + convex.vertices[2].values[1] + i * 36f
                )
            )
        }
        val freeRopePath1 = Path(landscapeContext.stage.stage.glContext, landscapeContext.container, true)
        freeRopePath1.color = 0xffffff
        freeRopePath1.setLineWidth(4f)
        freeRopePath1.setStyle(4)
        freeRopePath1.setPoints(freeRopePoints1.toTypedArray())
        freeRopeActor1 = LandscapeActor(villageLandscape, freeRopePath1)
        skeletonActor.addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.isZOrderUpdateEnabled = true
        freeRopeActor1.visible = false
        freeRopeActor1.coordinateSpace = 1
        freeRopeActor1.worldX = 0f
        freeRopeActor1.worldY = 0f
        freeRopeActor1.worldZ = skeletonActor.worldZ

        val freeRopePoints2 = ArrayList<Vector2>()
        for (i in 0 until 8) {
            freeRopePoints2.add(
                Vector2(
                    kiteActor.worldX + convex.vertices[2].values[0],
                    kiteActor.worldY + convex.vertices[2].values[1] + i * 24f
                )
            )
        }
        val freeRopePath2 = Path(landscapeContext.stage.stage.glContext, landscapeContext.container, true)
        freeRopePath2.color = 0xffffff
        freeRopePath2.setLineWidth(4f)
        freeRopePath2.setStyle(4)
        freeRopePath2.setPoints(freeRopePoints2.toTypedArray())
        freeRopeActor2 = LandscapeActor(villageLandscape, freeRopePath2)
        skeletonActor.addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.isZOrderUpdateEnabled = true
        freeRopeActor2.visible = false
        freeRopeActor2.coordinateSpace = 1
        freeRopeActor2.worldX = 0f
        freeRopeActor2.worldY = 0f
        freeRopeActor2.worldZ = skeletonActor.worldZ

        // Textures load asynchronously, so the kite and tail paths draw untextured until the
        // finish signal runs.
        val loader = AssetLoader(
            villageLandscape.renderer, landscape.assetsPath + "/kite", 4
        )
        loader.onFinishSignal.add {
            val atlas = loader.atlas
            convex.setTexture(atlas.getTexture("rhomb_classic"))
            freeRopePath1.setTexture(atlas.getTexture("rope1"))
            freeRopePath2.setTexture(atlas.getTexture("rope2"))
        }
        loader.start()
    }

    override fun onDispose() {
        super.onDispose()
        // Joint IDs are dropped before the actors holding them are disposed.
        joints.clear()
        for (actor in actors) {
            actor.dispose()
        }
        actors.clear()
        landscape.releaseResources()
    }

    override fun onEnter() {
        // With flag 1 the kite is shown at once facing right; otherwise the character idles
        // and turns first.
        if (hasFlag(1)) {
            // This branch skips the idle and turn, so the character must already face right.
            actorDirection = DirectionUtils.RIGHT
            enqueueCommand(ShowKiteState())
        } else {
            enqueueCommand(DelayCommand())
            enqueueCommand(ScriptSpineActor.Idle())
            enqueueCommand(ShowKiteState())
            enqueueCommand(TurnCommand(0))
        }
        enqueueCommand(DelayCommand(1000))
        enqueueCommand(UnrollState())
    }

    override fun onResetHook() {
        // A reset after more than 18 time units ends the scene with a roll-up and a walk out. The
        // exit task cannot be interrupted. An earlier reset only queues the run animations.
        if (elapsedTime > 18.0f) {
            enqueueCommand(AnimationEvent("walk"))
            enqueueCommand(AnimationStart(2))
            enqueueCommand(RollUpState())
            enqueueCommand(DelayCommand())
            enqueueCommand(createExitTask().apply { setInterruptible(false) })
            enqueueCommand(EndEvent())
        } else {
            enqueueCommand(AnimationEvent("run"))
            enqueueCommand(AnimationStart(9))
            enqueueCommand(AnimationStart(3))
        }
    }

    override fun onUpdate(delta: Long) {
        super.onUpdate(delta)
        if (ropesAttached) {
            val wind = landscape.context.windSpeed
            val world = PhysicsService.engine.world
            // Wind acts only along x, scaled by 50.
            world.setWind(villageLandscape.physicsWorld.handle, wind * 50f, 0f)
            val objL = skeletonActor.getPoint("object_l")
            // The first body of the tether follows the reel hand every frame, so the rope moves
            // with the character.
            world.setBodyPosition(ropeActor.physicsBody[0], objL.values[0], objL.values[1])

            // Wrap the rotation into [-PI, PI)
            val a = (kiteActor.rotation + PI.toFloat()) % (2 * PI.toFloat())
            // Kotlin's % keeps the dividend's sign, so negative values need one more 2*PI. For
            // rotation -4, a is -0.858, wrapped is 5.425 and angle is 2.283.
            val wrapped = if (a < 0f) a + 2 * PI.toFloat() else a
            val angle = wrapped - PI.toFloat()
            // Torque is zero where |angle| = PI/2 and grows toward angle = 0 or |angle| = PI, so the
            // kite settles sideways at +-PI/2 rather than upright.
            val torque = (PI.toFloat() / 2 - abs(angle)) * sign(angle)
            // For angle -2.78 the torque is (1.571 - 2.78) * -1 = 1.21, and 109 after scaling.
            kiteActor.applyTorque(torque * 90f)
        } else if (scriptController.stateType != RollUpState::class) {
            val centerObj = skeletonActor.getPoint("center_obj")
            kiteActor.worldX = centerObj.values[0]
            kiteActor.worldY = centerObj.values[1]
            kiteActor.worldZ = skeletonActor.worldZ
            // When detached and idle, the kite is held at the hand, tilted 40 degrees against the
            // facing sign.
            kiteActor.rotation = maxAngle * -DirectionUtils.sign(skeletonActor.direction)
        }
        actors.forEach {
            // Every frame each created actor copies the character's color transform, so the kite
            // and ropes share its tint.
            ColorTransform.copy(skeletonActor.content.requestColorTransform(), it.content.requestColorTransform())
        }

    }

    /**
     * Attaches at most once per detach, because of the ropesAttached guard.
     */
    private fun attachRopes() {
        if (ropesAttached) return
        ropesAttached = true
        val convex = kiteActor.content as Convex


        kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)
        val objL = skeletonActor.getPoint("object_l")
        // kiteTip is the kite's bottom vertex in world space, rotated with the kite, where all
        // three ropes meet.
        val kiteTip = kiteActor.worldPositionXY.plus(convex.vertices[2].rotate(kiteActor.rotation))
        val ropePath = ropeActor.content as Path
        for (i in 0..14) {
            // Places the tether's points evenly on the straight line from hand to kite tip. Point
            // 0 is at the hand, point 7 is halfway, and point 14 is at the tip.
            ropePath.points[i] = objL.plus(kiteTip.minus(objL).times(i / 14f))
        }
        ropeActor.visible = true
        // The returned joint IDs are kept so the roll states can scale their lengths.
        joints.addAll(
            ropeActor.addRopeShape(ropePath.length, 0.1f, Vector2(0f, 10f), 0f, true, true)
        )
        kiteActor.addJointBall(ropeActor, 0, 14, convex.vertices[2], Vector2(0f, 0f))
        val freeRopePath1 = freeRopeActor1.content as Path
        // Each tail collapses onto the kite tip. It unfolds under physics toward twice the
        // tether's length as its joints grow.
        freeRopePath1.points.fill(kiteTip)
        freeRopeActor1.visible = true
        joints.addAll(
            freeRopeActor1.addRopeShape(ropePath.length * 2f, 0.1f, Vector2(0f, 18f), 1.3f, true)
        )
        kiteActor.addJointBall(freeRopeActor1, 0, 0, convex.vertices[2], Vector2(0f))
        val freeRopePath2 = freeRopeActor2.content as Path
        freeRopePath2.points.fill(kiteTip)
        freeRopeActor2.visible = true
        joints.addAll(
            freeRopeActor2.addRopeShape(ropePath.length * 2f, 0.1f, Vector2(0f, 12f), 1.3f, true)
        )
        kiteActor.addJointBall(freeRopeActor2, 0, 0, convex.vertices[2], Vector2(0f))
    }


    /**
     * Drops the physics shapes and hides the three ropes. The kite stays visible, so RollUpState
     * can move it by hand afterwards.
     */
    private fun detachRopes() {
        joints.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.visible = false
        freeRopeActor2.visible = false
        ropeActor.visible = false
        ropesAttached = false
    }

    /**
     * Applies one shared factor, from 0 for collapsed to 1 for full length, to every rope joint
     * currently recorded.
     */
    private fun updateJointLengths(lengthFactor: Float) {
        val world = PhysicsService.engine.world
        for (jointId in joints) {
            world.setJointLengthFactor(jointId, lengthFactor)
        }
    }

    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    private var ropesAttached = false
    private var rollTime = 0f
    /**
     * Holds the four actors built in onStart, for color copying and disposal.
     */
    private val actors = ArrayList<Actor>()
    /**
     * Holds the physics joint IDs of all three ropes. It is empty whenever the ropes are detached.
     */
    private val joints = ArrayList<Long>()

    companion object {
        // 40 degrees in radians
        val maxAngle = 0.6981317f
    }
}

/**
 * Finishes the task on the first tick at which the predicate returns true.
 */
private fun ActionTask.finishWhen(dt: Float, done: () -> Boolean) {
    if (done()) finish()
}

/** Where his hands hold the reel (object_l) and the kite (center_obj), in his unscaled right-facing frame. */
private val KITE_POINTS = mapOf("center_obj" to Vector2(28f, -150f), "object_l" to Vector2(20f, -95f))

/** A named point of his skeleton in world x/y, mirrored with his facing. */
private fun app.spine.actor.SpineLandscapeActor.getPoint(name: String): Vector2 {
    val p = KITE_POINTS.getValue(name)
    // X is mirrored by the facing sign and both axes use the character's scale. With sign -1 and
    // scale 1, center_obj resolves to (worldX - 28, worldY - 150).
    return Vector2(worldX + p.x * DirectionUtils.sign(direction) * scale, worldY + p.y * scale)
}
