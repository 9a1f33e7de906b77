package app.forest

import landscape.LandscapePart

class Forest: LandscapePart() {
    companion object {
    }

    init {
        // Trees 0 to 7 may show snow; firs 1 and 2 keep the default and never do.
        for (i in 0..7) {
            val name = "tree" + i
            val tree = SeasonalTree(name)
            this.addItem(tree)
            tree.setSnowAllowed(true)
        }
        for (i in 1..2) {
            val name = "fir" + i
            val tree = SeasonalTree(name)
            this.addItem(tree)
        }
    }
}
