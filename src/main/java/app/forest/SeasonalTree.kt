/*
 * Shows one landscape tree and swaps its body for a randomly placed snow cover when the landscape
 * context calls for it. onLoad finds the body, the optional snow layer and the optional pot, then
 * runs the snow check and the tinting once. onUpdate reruns the snow check on season changes and
 * the tinting on light changes. snowActive records whether a cover is shown, so showSnow and
 * hideSnow run only on a change, and onDeactivate removes a shown cover.
 */
package app.forest

import color.ColorTransform
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import decor.SnowCover
import landscape.LandscapePart
import util.NameHash
import kotlin.random.Random
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

class SeasonalTree(name:String): LandscapePart(name) {
    private lateinit var body:DisplayObject
    private var pot:DisplayObject? = null
    private var snowObject: DisplayObject? = null
    private var snowAllowed = false
    private var snowActive = false
    private var snowCover: SnowCover? = null
    private val colorTransform = ColorTransform.create()

    private fun showSnow() {
        val snowCover = SnowCover(stage)
        this.snowCover = snowCover
        // Scale is (1 + (r - 0.5) * 0.2) * 0.75, which ranges from 0.675 to 0.825; for example, r
        // = 0.5 gives 0.75.
        snowCover.setScale(((1 + (Random.nextDouble() - 0.5) * 0.1 * 2) * 0.75).toFloat())
        snowCover.setWorldX(0f)
        snowCover.setWorldY(-18 * scale)
        // Tilt is (r - 0.5) * 20 degrees converted to radians, so it stays within plus or minus 10
        // degrees.
        snowCover.rotation= ((Random.nextDouble() - 0.5) * 10 * 2 * Math.PI / 180f).toFloat()
        snowCover.setDistanceMeters(225f)
        container.addChild(snowCover)
        body.setVisible(false)
    }

    private fun hideSnow() {
        // Precondition: a cover must exist, which holds because this runs only when snowActive
        // goes from true to false.
        val snowCover = checkNotNull(snowCover)
        container.removeChild(snowCover)
        snowCover.dispose()
        this.snowCover = null
        body.setVisible(true)
    }

    private fun applyColors() {
        // Tint is computed for a distance of 225, the same distance at which the snow cover is
        // placed.
        landscapeContext.updateColorTransform(colorTransform, 225f)
        body.colorTransform = colorTransform
        pot?.colorTransform = colorTransform
        snowObject?.let { applyTint(it, 225f, "snow") }
    }

    private fun updateSnow() {
        val context = landscapeContext
        val season = context.dayInfo().seasonId()
        val show = snowAllowed && pot != null && context.dayInfo().isFlagSet(1) && context.isActive() && season != "winter"
        // Returning when nothing changed stops showSnow from adding a second cover and stops
        // hideSnow from failing its checkNotNull.
        if (snowActive == show) return
        snowActive = show
        if (snowActive) {
            showSnow()
        } else {
            hideSnow()
        }
    }

    override fun onDeactivate() {
        // Clearing snowActive lets a later updateSnow show a fresh cover.
        if (snowActive) hideSnow()
        snowActive = false
    }

    override fun onUpdate(delta: LandscapeContextDelta) {
        if (delta.all || delta.season) {
            updateSnow()
        }
        if (delta.all || delta.light) {
            applyColors()
        }
    }

    fun setSnowAllowed(value: Boolean) {
        snowAllowed = value
    }

    override fun onLoad() {
        val root = rootObject
        body = root
        // A container root holds the body, the optional snow layer and the optional pot as children
        if (root is Container) {
            val snowHash = NameHash.fromString("snow")
            snowObject = container.children.find { it.nameHash == snowHash }
            if (snowObject != null) body = container.getChildByName("body")
            // Whenever the container has any children, body is taken from the child named "body",
            // and the pot is looked up only in this case.
            if (container.children.size != 0) {
                body = container.getChildByName("body")
                val potHash = NameHash.fromString("pot")
                pot = container.children.find { it.nameHash == potHash }
            }
        }
        updateSnow()
        applyColors()
    }
}
