package app.display

import kotlin.random.Random

/** Random draws the scenes use for their variations. */
object Display {
    fun randomFloat(): Float = Random.nextFloat()

    /**
     * The until bound is exclusive: randomInt(0, 3) gives 0, 1 or 2. It throws unless from is
     * below until.
     */
    fun randomInt(from: Int, until: Int): Int = Random.nextInt(from, until)

    /** Whether a scene takes its wide variation (the first of two): an even draw, as the others here. */
    fun randomBoolean(): Boolean = Random.nextBoolean()
}
