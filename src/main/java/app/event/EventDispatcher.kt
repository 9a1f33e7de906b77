package app.event

import app.scene.ScriptSpineActor
import core.AppHost

/**
 * Village event board. Events go to the listeners of their type; persistent events also stay set
 * as flags ("fishing", "grandpa_bench", "rain", ...) until cancelled. Entries can be set after a delay.
 */
class EventDispatcher {
    open class Event(val type: String, val target: ScriptSpineActor? = null, val code: Int = 0, val persistent: Boolean = false)

    /** A flag to be set later by dispatch(entry, delayMs). */
    class Entry(val id: String, val data: Any?)

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    private val listeners = LinkedHashMap<String, MutableList<EventListener>>()
    private val flags = HashMap<String, Event>()
    private val pending = HashMap<String, Entry>()

    fun addListener(type: String, listener: EventListener) {
        val list = listeners.getOrPut(type) { ArrayList() }
        // A listener is kept once per type; adding it again does nothing.
        if (listener !in list) list.add(listener)
    }

    /** Removes the listener from every event type. */
    fun removeListener(listener: EventListener) {
        listeners.values.forEach { it.remove(listener) }
    }

    fun dispatch(event: Event) {
        // A persistent event replaces the earlier flag of its type.
        if (event.persistent) flags[event.type] = event
        // A copy of the list is walked, so a listener may remove itself or others during the loop.
        listeners[event.type]?.toList()?.forEach { it.onEvent(event) }
    }

    /** Sets entry.id as a flag after delayMs, unless it is cancelled first. */
    fun dispatch(entry: Entry, delayMs: Int) {
        // A new entry with the same id replaces the waiting one.
        pending[entry.id] = entry
        checkNotNull(AppHost.mainThread).postDelayed({
            // Only the entry stored now fires; after a cancel or a later entry with this id, this
            // run does nothing.
            if (pending[entry.id] === entry) {
                pending.remove(entry.id)
                // The flag is set as a persistent event with no target, so listeners of the id are
                // called too.
                dispatch(Event(entry.id, null, 0, true))
            }
        }, delayMs.toLong())
    }

    fun removeListener(type: String, listener: EventListener) = listeners[type]?.remove(listener)

    /** True while the flag is set or waiting for its delay. */
    fun contains(type: String): Boolean = type in flags || type in pending

    fun cancel(type: String) {
        flags.remove(type)
        pending.remove(type)
    }

    /** Drops the entries still waiting for their delay. */
    fun stop() {
        // Runs already posted still happen, but find no entry and do nothing.
        pending.clear()
    }

    fun dispose() {
        stop()
        flags.clear()
        listeners.clear()
    }
}
