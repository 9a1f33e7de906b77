// Stand-in for the engine library's signals and events (rs.core.event).
package rs.core.event

import kotlin.reflect.KFunction0

fun interface EventListener<T> {
    fun onEvent(value: T)
}

open class Event(val type: String = "")

open class DeltaEvent(val delta: Any?, type: String = "change") : Event(type)

open class Signal<T> {
    private val listeners = ArrayList<Any>()
    fun add(l: (T) -> Unit) = addIfAbsent(l)
    fun add(l: KFunction0<Unit>) = addIfAbsent(l)
    fun addListener(l: EventListener<T>) = addIfAbsent(l)
    fun addListener(l: (T) -> Unit) = addIfAbsent(l)
    fun subscribe(l: (T) -> Unit) = addIfAbsent(l)
    private fun addIfAbsent(l: Any) {
        if (l !in listeners) listeners.add(l)
    }
    fun remove(l: (T) -> Unit) = listeners.remove(l)
    fun remove(l: Any) = listeners.remove(l)
    fun removeListener(l: Any) = listeners.remove(l)
    fun removeAll() = listeners.clear()

    @Suppress("UNCHECKED_CAST")
    fun dispatch(v: T) {
        for (l in listeners.toList()) when (l) {
            is EventListener<*> -> (l as EventListener<T>).onEvent(v)
            is Function0<*> -> l()
            else -> (l as (T) -> Unit)(v)
        }
    }
}
