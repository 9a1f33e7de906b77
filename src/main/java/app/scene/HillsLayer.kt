/*
 * Fills the "hills" layer with one child per height from HillHeights.heights(), named from one, so
 * index 0 becomes "hill1".
 */
package app.scene

import app.landscape.Layer
import app.landscape.part.HillItem

class HillsLayer : Layer("hills") {
    init {
        HillHeights.heights().forEachIndexed { idx, y ->
            val name = "hill${idx + 1}"
            // The first two names get their own types, and each later one becomes a fixed HillItem
            // at that height.
            val part =
                when (name) {
                    "hill1" -> FirstHill(y)
                    "hill2" -> SecondHill(y)
                    else ->
                        HillItem(name, y).also {
                            it.setBaseY(y)
                            it.fixed = true
                        }
                }
            addChild(part)
        }
    }
}
