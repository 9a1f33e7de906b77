// Names the dog scene files import from package yo.nativeland.village, kept under their project names.
package yo.nativeland.village

typealias FreeWalkTarget = app.scene.WalkTarget
typealias ScriptSpineActor = app.scene.ScriptSpineActor
