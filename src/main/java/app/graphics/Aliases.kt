// Names the grandpa scene files import from package app.graphics, kept under their project names.
package app.graphics

typealias ColorTransform = color.ColorTransform
