// Names the animal walk scripts import from package log, kept under their project names.
package log

typealias Log = logging.Log
