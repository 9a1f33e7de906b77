// Names from package flock, kept under their project names.
package flock

typealias Chicken = chicken.Chicken
