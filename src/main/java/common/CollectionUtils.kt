package common

/** List helpers as the scene files name them. */
object CollectionUtils {
    fun <T> listOf(vararg items: T): List<T> = items.toList()
}
