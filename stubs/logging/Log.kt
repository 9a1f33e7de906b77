// Stand-in for the host's crash-report log (logging.Log): key/value pairs kept for the next report.
package logging

object Log {
    val values = LinkedHashMap<String, Any?>()
    fun putValue(key: String, v: Any?) { values[key] = v }
    fun putBoolean(key: String, v: Boolean) = putValue(key, v)
    fun putString(key: String, v: String?) = putValue(key, v)
    fun putInt(key: String, v: Int) = putValue(key, v)
}
