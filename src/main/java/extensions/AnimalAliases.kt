// Names the animal walk scripts import from package extensions.
package extensions

/** The first element (the array must not be empty). */
fun <T> Array<T>.firstItem(): T = first()
