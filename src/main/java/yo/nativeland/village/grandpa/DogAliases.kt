// Names the dog scene files import from package yo.nativeland.village.grandpa, kept under their project names.
package yo.nativeland.village.grandpa

typealias Grandpa = app.grandpa.Grandpa
