// Names the grandpa scene files import from package y5, kept under their project names.
package y5

typealias ColorTransform = color.ColorTransform
