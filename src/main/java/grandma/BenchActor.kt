package grandma

import app.command.AnimationStart
import app.event.EventDispatcher
import app.scene.Human
import math.Vector2
import kotlin.random.Random
import util.DirectionUtils

/**
 * Grandma sits on the bench for a few rounds. While she sits, the "grandma_bench" flag is set, so
 * the cat may come to her lap (CatPetScript, started by the cat, takes over her queue meanwhile);
 * then she gets up.
 */
class BenchActor : GrandmaScript("bench") {
    /**
     * She sits through 3 to 6 idle rounds.
     */
    private var rounds = Random.nextInt(3, 7)
    private var seated = false

    override fun onStart() {
        super.onStart()
        comeOut()
        // The seat is taken when the script starts, so she and another sitter get different x
        // offsets from node 34.
        enqueueCommand(AnimationStart(BENCH_NODE, Vector2(landscapeContext.benchController.offsetFor(skeletonActor), 65f), true))
        enqueueCallback { actorDirection = DirectionUtils.LEFT }
        addPlayAnimation("bench/start")
        // The flag goes up only after "bench/start" has played, once she is sitting.
        enqueueCallback {
            seated = true
            eventDispatcher.dispatch(EventDispatcher.Event(Human.GRANDMA.benchFlag, this, 0, true))
        }
    }

    override fun onResetHook() {
        // The post-decrement gives exactly the drawn number of idle clips, one per reset.
        if (seated && rounds-- > 0) return addPlayAnimation("bench/idle")
        if (seated) {
            seated = false
            // The flag is cleared before she stands, so the cat is no longer called to her lap.
            eventDispatcher.cancel(Human.GRANDMA.benchFlag)
            addPlayAnimation("bench/end")
            return
        }
        // The next reset after "bench/end" ends the script.
        onFinish()
    }

    override fun doFinish() {
        // The flag is also cleared here, so a script that ends early never leaves it set.
        eventDispatcher.cancel(Human.GRANDMA.benchFlag)
        super.doFinish()
    }

    companion object {
        const val BENCH_NODE = 34
    }
}
