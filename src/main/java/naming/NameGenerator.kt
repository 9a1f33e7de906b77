package naming

/**
 * Numbered animation names: generate("sit/idle_", 3, 1) gives sit/idle_1, sit/idle_2, sit/idle_3.
 */
object NameGenerator {
    fun generate(prefix: String, count: Int, first: Int): Array<String> = Array(count) { prefix + (first + it) }
}
