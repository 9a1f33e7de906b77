package util

import kotlin.random.Random

/** Random indices that avoid the last [history] picks (as far as n allows). */
class RandomIndexPicker(private val history: Int, private val random: Random = Random.Default) {
    private val recent = ArrayDeque<Int>()

    fun next(n: Int): Int {
        val free = (0 until n).filter { it !in recent }
        val i = if (free.isEmpty()) random.nextInt(n) else free.random(random)
        recent.addLast(i)
        // Keeps at most n - 1 picks so at least one index stays free; with n = 1 nothing is kept.
        while (recent.size > minOf(history, n - 1)) recent.removeFirst()
        return i
    }
}
