// Names the cat scripts import from package numeric, kept under their project names.
package numeric

typealias MathHelper = math.MathHelper
