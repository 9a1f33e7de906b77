// Names the dog scene files import from package app.scene, kept under their project names.
package app.scene

typealias ScriptContext = ScriptSpineActor
typealias DefaultWalkTarget = WalkTarget
