// Names the animal scripts import from package util, kept under their project names.
package util

typealias DefaultConfig = common.DefaultConfig
