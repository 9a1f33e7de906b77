// Names the dog scene files import from package names, kept under their project names.
package names

typealias NumberedNames = app.text.NumberedNames
