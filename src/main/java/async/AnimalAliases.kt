// Names the animal walk scripts import from package async, kept under their project names.
package async

typealias AsyncTask = rs.core.task.AsyncTask
