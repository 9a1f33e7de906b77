// Stand-in for the engine library's task type under its short package name (task.AsyncTask = rs.core.task.AsyncTask).
package task

typealias AsyncTask = rs.core.task.AsyncTask
