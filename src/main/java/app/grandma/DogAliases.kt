// Names the dog scene files import from package app.grandma, kept under their project names.
package app.grandma

typealias Dog = grandma.Grandma
typealias DogBase = grandma.GrandmaScript
