// Stand-in for the app host (core.AppHost): its main thread runs posted blocks when their time comes.
package core

class MainThread {
    private var now = 0L
    private val queue = ArrayList<Pair<Long, () -> Unit>>()

    fun post(block: () -> Unit) = postDelayed(block, 0L)
    fun postDelayed(block: () -> Unit, delayMs: Long) { queue.add(now + delayMs to block) }

    fun advance(dtMs: Long) {
        now += dtMs
        while (true) {
            val due = queue.filter { it.first <= now }.minByOrNull { it.first } ?: return
            queue.remove(due)
            due.second()
        }
    }
}

object AppHost {
    val mainThread: MainThread? = MainThread()
}
