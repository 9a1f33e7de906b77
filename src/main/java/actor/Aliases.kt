// Names the grandpa scene files import from package actor, kept under their project names.
package actor

typealias ActorHelper = app.scene.ScriptSpineActor
