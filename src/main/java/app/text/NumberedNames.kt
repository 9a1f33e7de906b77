package app.text

/** Numbered frame names: create("walk", 3, 1) gives walk1, walk2, walk3. */
object NumberedNames {
    fun create(prefix: String, count: Int, start: Int = 1) = Array(count) { "$prefix${start + it}" }
}
