package chicken

import app.landscape.LandscapeView
import app.scene.HouseLandscape
import math.Vector2
import kotlin.random.Random

/**
 * The chickens of the yard by the garden bed. They are out while the flock lives, and shelter in
 * the coop (hidden, standing still) in winter and in rain; food grandma scatters is eaten a
 * portion per chicken visit.
 */
class ChickenFlock(private val view: LandscapeView) {
    private val chickens = ArrayList<Chicken>()
    private var food = 0
    private var living = false

    private val life
        get() = (view.landscape as HouseLandscape).life

    val feedSpot: Vector2
        get() = life.navigation.getNode(YARD_NODE).getPosition()

    fun each(f: (Chicken) -> Unit) = chickens.forEach(f)

    fun startLife() {
        // The chickens are made only once; later starts reuse them.
        if (chickens.isEmpty()) {
            repeat(COUNT) {
                val chicken = Chicken(view, this, BREEDS.random())
                chicken.setWorldPositionXZ(randomSpot())
                life.getContainer().addChild(chicken)
                chickens.add(chicken)
            }
        }
        living = true
        update()
    }

    /** Weather or season changed: out in fair weather, in the coop otherwise. */
    fun update() {
        val context = view.context
        // They are out only while the flock is living, outside winter, and with no rain or snow.
        val out = living && context.calendar().season() != "winter" && !context.weather().sky.precipitation.isFalling()
        chickens.forEach {
            // The script stops before hiding, so the chicken stands still, and tick will not
            // restart it while it is not alive.
            if (!out) it.stopScript()
            it.isAlive = out
            it.isVisible = out
        }
    }

    fun feed(amount: Int) {
        food += amount
    }

    /** One chicken's portion of the scattered food; false when none is left. */
    fun takeFood(): Boolean {
        // Food below a portion stays put; 12 feeds two chickens and leaves 2.
        if (food < PORTION) return false
        food -= PORTION
        return true
    }

    /**
     * A spot of -160..159 across and -40..59 in depth around the yard node.
     */
    fun randomSpot(): Vector2 = feedSpot.add(Vector2(Random.nextInt(-160, 160).toFloat(), Random.nextInt(-40, 60).toFloat()))

    fun dispose() {
        living = false
        chickens.forEach { it.dispose() }
        chickens.clear()
    }

    companion object {
        const val YARD_NODE = 20
        const val COUNT = 5
        const val PORTION = 5
        private val BREEDS = listOf(24, 25, 26)
    }
}
