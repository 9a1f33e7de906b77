// Names the dog scene files import from package actor, kept under their project names.
package actor

typealias ActorView = app.landscape.LandscapeView
