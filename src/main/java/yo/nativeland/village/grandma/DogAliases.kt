// Names the dog scene files import from package yo.nativeland.village.grandma, kept under their project names.
package yo.nativeland.village.grandma

typealias Grandma = grandma.Grandma
typealias GrandmaScript = grandma.GrandmaScript
