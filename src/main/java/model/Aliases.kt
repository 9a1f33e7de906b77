// Names from package model, kept under their project names.
package model

typealias GrandpaNeeds = care.GrandpaNeeds
