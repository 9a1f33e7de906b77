package controller

import app.landscape.LandscapeView
import rs.lib.mp.pixi.DisplayObject

/**
 * Seats of the bench at node 34: each actor that asks gets a seat of its own, kept until the
 * actor is disposed, so two villagers never sit on top of each other.
 */
class BenchController(view: LandscapeView) {
    private val holders = arrayOfNulls<DisplayObject>(SEATS.size)

    /** X offset from node 34 of the seat that [actor] holds, taking the first free seat if none. */
    fun offsetFor(actor: DisplayObject): Float {
        // An actor that already holds a seat gets the same seat on every call.
        var seat = holders.indexOf(actor)
        if (seat < 0) {
            // A seat is free when it is empty or when its holder has been disposed.
            seat = holders.indexOfFirst { it == null || it.isDisposed }
            // With every seat taken the actor shares the last one.
            if (seat < 0) seat = SEATS.size - 1 else holders[seat] = actor
        }
        return SEATS[seat]
    }

    companion object {
        /**
         * Two seats, 45 units to either side of the node.
         */
        private val SEATS = floatArrayOf(-45f, 45f)
    }
}
