package app.village.cat

import animal.behavior.AnimalState
import animal.behavior.GoToTargetActivity
import app.scene.WalkTarget
import level.LevelInfo.LevelId
import util.DirectionUtils

/** Track scene: the bowl is put out full and the cat comes over to drink from it. */
class CatFeedScript : CatScript() {
    override fun onStart() {
        // Filled before the walk, so the bowl is full when the cat arrives.
        landscapeContext.milkBowlState.fill()
        animal.setLocation(LevelId.BENCH)
        add(GoToTargetActivity(MilkBowlTarget(this)))
        onFinish()
    }
}

/**
 * Track scene: the cat walks in along the bench level with its catch, leaves it by the bench
 * (node 34), sits proudly for a moment and walks off the other way.
 */
class CatGiveItemScript : CatScript() {
    override fun onStart() {
        animal.setLocation(LevelId.BENCH)
        val direction = if (random.nextBoolean()) DirectionUtils.LEFT else DirectionUtils.RIGHT
        actorDirection = direction
        // Starts off screen on the side opposite its heading, so it walks in across the view.
        actor.worldX = skeletonActor.getOffViewportWorldX(DirectionUtils.opposite(direction))
        val spot = WalkTarget(34)
        spot.offsetZ = 40f
        spot.direction = direction
        add(GoToTargetActivity(spot))
        addPlayAnimation("scene/give_item/drop")
        setPose(AnimalState.SIT)
        playIdleAnimation()
        setPose(AnimalState.STAND)
        // After the drop and the sit it keeps its direction and walks off that way.
        add(ExitScript())
        onFinish()
    }
}
