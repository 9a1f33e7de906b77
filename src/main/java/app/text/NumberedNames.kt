package app.text

/** Numbered frame names: create("walk", 3, 1) gives walk1, walk2, walk3. */
object NumberedNames {
    fun create(prefix: String, count: Int, start: Int = 1) = Array(count) { "$prefix${start + it}" }

    fun frames(prefix: String, count: Int, start: Int = 1) = create(prefix, count, start)

    fun expand(prefix: String, count: Int, start: Int = 1) = create(prefix, count, start)
}
