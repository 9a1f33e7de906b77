package util

import kotlin.random.Random

/** Random picks from arrays. */
object CollectionsUtil {
    /** A random element, or null for an empty array. */
    fun <T> pick(array: Array<T>): T? = if (array.isEmpty()) null else array[Random.nextInt(array.size)]

    /** Runs one of the actions, chosen with the chance of its weight among all weights. */
    fun pickWeighted(actions: Array<Pair<Float, () -> Unit>>) {
        // Weights are relative: with (1, a) and (3, b), b runs three times in four.
        WeightedChoice(*actions).pick().invoke()
    }


    /** A random value in [min, max). */
    fun randomFloat(min: Float, max: Float) = min + Random.nextFloat() * (max - min)
}
