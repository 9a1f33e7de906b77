// Names from package scripting, kept under their project names.
package scripting

typealias Script = rs.core.task.AsyncTask
typealias SequenceScript = villager.ParticipantScript
