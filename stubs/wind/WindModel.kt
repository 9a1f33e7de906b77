// Stand-in for the landscape engine's wind model (wind.WindModel): follows the weather's wind, gusting while playing.
package wind

import landscape.LandscapeContext
import rs.core.event.DeltaEvent
import kotlin.math.sin

class WindModel {
    private var context: LandscapeContext? = null
    private var play = false
    private var phase = 0f
    var speed = 0f
        private set

    fun init(c: LandscapeContext) {
        context = c
        c.onChange.add(::update)
        c.weather.sky.onChange.add(::update)
        update(null)
    }

    private fun update(e: DeltaEvent?) {
        val base = context?.weather?.windSpeed ?: 0f
        speed = if (play) base * (1f + 0.2f * sin(phase)) else base
        if (play) phase += 0.1f
    }

    fun setPlay(v: Boolean) { play = v }

    fun dispose() {
        context?.onChange?.remove(::update)
        context?.weather?.sky?.onChange?.remove(::update)
        context = null
    }
}
