// Names the grandpa scene files import from package app.core, kept under their project names.
package app.core

typealias Clock = time.Clock
typealias DefaultConfig = common.DefaultConfig
