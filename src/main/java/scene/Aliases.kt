// Names from package scene, kept under their project names.
package scene

typealias LandscapeView = app.landscape.LandscapeView
