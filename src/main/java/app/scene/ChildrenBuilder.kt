package app.scene

import landscape.LandscapeBase
import landscape.LandscapePart

/**
 * Builds the list of a landscape's children: every part of its layer tree, depth first. Between
 * init() and dispose() the list is built on request; outside that time it is empty.
 */
class ChildrenBuilder(private val landscape: LandscapeBase) {
    private var active = false

    fun init() {
        active = true
    }

    fun dispose() {
        active = false
    }

    fun build(): List<Any> {
        if (!active) return emptyList()
        val out = ArrayList<Any>()
        // Each child is added before its own children, so parents come before their descendants.
        fun walk(part: LandscapePart) {
            for (child in part.parts) {
                out.add(child)
                walk(child)
            }
        }
        // The root part itself is not listed.
        walk(landscape.landscapeModel.layers)
        return out
    }
}
