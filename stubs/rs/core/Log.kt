// Stand-in for the engine library's logging and frame ticker (rs.core).
package rs.core

import rs.core.event.Signal

fun p(msg: Any?) = println(msg)
fun log(msg: Any?) = println(msg)
fun mpLog(msg: Any?) = println(msg)
fun severe(msg: Any?) = System.err.println("SEVERE: $msg")

open class Ticker {
    var time = 0L
        private set
    val onTick = Signal<Long>()
    fun tick(dtMs: Long) {
        time += dtMs
        onTick.dispatch(dtMs)
    }

    companion object {
        val main = Ticker()
    }
}
