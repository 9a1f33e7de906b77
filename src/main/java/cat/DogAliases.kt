// Names the dog scene files import from package cat, kept under their project names.
package cat

typealias CatPetTarget = app.village.cat.BenchSitActivity
