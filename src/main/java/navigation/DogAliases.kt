// Names the dog scene files import from package navigation, kept under their project names.
package navigation

typealias Navigation = app.navigation.Navigation
