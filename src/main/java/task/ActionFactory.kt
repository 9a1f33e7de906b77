package task

import app.command.ActionTask
import kotlin.reflect.KClass

/** Builds commands by their class, from creators registered for each class. */
class ActionFactory {
    private val creators = HashMap<KClass<*>, (Array<Any?>) -> ActionTask>()

    fun register(type: KClass<*>, create: (Array<Any?>) -> ActionTask) {
        // A second registration for the same class replaces the first.
        creators[type] = create
    }

    /**
     * Throws IllegalStateException when no creator is registered for the class.
     */
    fun create(type: KClass<*>, vararg args: Any?): ActionTask =
        checkNotNull(creators[type]) { "no creator for $type" }(arrayOf(*args))
}
