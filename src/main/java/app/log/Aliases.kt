// Names the scene files import from package app.log, kept under their project names.
package app.log

typealias Log = logging.Log
