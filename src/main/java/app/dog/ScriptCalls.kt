package app.dog

import app.actor.VillageActor
import rs.lib.mp.gl.actor.Actor

/** Ends the actor's activity, whichever kind of village actor it is. */
fun Actor.finishActivity() = (this as VillageActor).finishActivity()
