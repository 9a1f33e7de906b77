// Names the dog scene files import from package scene, kept under their project names.
package scene

typealias CatPetSpriteHelper = app.scene.AnimalWalkTarget
typealias ScriptContext = app.scene.ScriptSpineActor
typealias VillageLandscape = app.scene.HouseLandscape
typealias WalkTargetImpl = app.scene.WalkTarget
