package util

import kotlin.random.Random

/** Picks one value at random, each with the chance of its weight among all weights. */
class WeightedChoice<T>(private vararg val choices: Pair<Float, T>, private val random: Random = Random.Default) {
    fun pick(): T {
        var r = random.nextFloat() * choices.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, value) in choices) {
            r -= weight
            if (r < 0f) return value
        }
        // Reached when rounding or all-zero weights leave r at 0; an empty list throws here.
        return choices.last().second
    }
}
