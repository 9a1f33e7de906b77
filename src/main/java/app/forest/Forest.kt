/*
 * Fills a landscape part with eight trees, tree0 to tree7, that may show snow, and two firs that
 * never do, since snowAllowed defaults to false.
 */
package app.forest

import landscape.LandscapePart

class Forest: LandscapePart() {
    init {
        for (i in 0..7) {
            val tree = SeasonalTree("tree$i")
            this.addItem(tree)
            tree.setSnowAllowed(true)
        }
        for (i in 1..2) {
            val tree = SeasonalTree("fir$i")
            this.addItem(tree)
        }
    }
}
