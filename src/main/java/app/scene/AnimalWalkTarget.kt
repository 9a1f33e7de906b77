package app.scene

import animal.behavior.Animal

/**
 * The point where the animal leaves the viewport ahead of it, on its current level and depth.
 */
class AnimalWalkTarget(animal: Animal) : WalkTarget(animal.getOffViewportWorldX(animal.direction), animal.worldZ) {
    /**
     * Level and direction are taken once, when the target is made.
     */
    init {
        level = animal.levelId
        direction = animal.direction
    }
}
