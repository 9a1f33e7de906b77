// Names the dog scene files import from package app.async, kept under their project names.
package app.async

typealias AsyncTask = rs.core.task.AsyncTask
