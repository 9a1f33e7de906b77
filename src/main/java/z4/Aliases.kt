// Names the grandpa scene files import from package z4, kept under their project names.
package z4

typealias FrameNames = app.text.NumberedNames
