// Names the dog scene files import from package task, kept under their project names.
package task

typealias Task = rs.core.task.AsyncTask
