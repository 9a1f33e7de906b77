// Names the animal walk scripts import from package tasks, kept under their project names.
package tasks

typealias AsyncTask = rs.core.task.AsyncTask
