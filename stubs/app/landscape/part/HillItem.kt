// Stand-in for the landscape engine's hill strip part (app.landscape.part.HillItem).
package app.landscape.part

import landscape.LandscapePart

open class HillItem(name: String, y: Float) : LandscapePart(name) {
    private var baseY = y
    var fixed = false

    fun setBaseY(v: Float) {
        baseY = v
        setY(v)
    }
}
