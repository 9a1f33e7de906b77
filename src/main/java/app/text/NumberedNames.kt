package app.text

/** Numbered animation names: create("sit/idle_", 3, 1) gives sit/idle_1, sit/idle_2, sit/idle_3. */
object NumberedNames {
    /**
     * A count of 0 gives an empty array; start shifts the first number.
     */
    fun create(prefix: String, count: Int, start: Int = 1) = Array(count) { "$prefix${start + it}" }
}
