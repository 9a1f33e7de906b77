// Names the cat scripts import from package village, kept under their project names.
package village

typealias ScriptSpineActor = app.scene.ScriptSpineActor
