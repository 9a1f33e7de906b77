package random

import util.WeightedChoice

/** Weighted random pick over an array of (weight, value) pairs. */
class WeightedChooser<T>(private val choices: Array<Pair<Float, T>>) {
    fun choose(): T = WeightedChoice(*choices).pick()
}
