// Names the scene files import from package app.config, kept under their project names.
package app.config

typealias Clock = time.Clock
typealias DefaultConfig = common.DefaultConfig
