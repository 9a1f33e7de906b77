// Stand-in for the landscape engine's context: season, weather, time, light and landscape info, all settable.
package landscape

import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.task.AsyncTask
import rs.core.task.CompositeTask
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfo

class Season(var id: String = "summer") {
    @JvmName("id") fun getId() = id
    fun season() = id
    val seasonId get() = id
    fun isWinter() = id == "winter"
}

class Reading(var value: Float = Float.NaN) {
    fun isProvided() = !value.isNaN()
    fun value() = value
}

class Precipitation(var mode: String = "no") {
    fun isRain() = mode == "rain"
    fun isFalling() = mode != "no"
}

class Clouds(var id: String = "clear") {
    fun id() = id
}

class Weather {
    inner class Sky {
        val clouds = Clouds()
        val precipitation = Precipitation()
        var thunder = false
        val onChange = Signal<DeltaEvent>()
        fun isStormy() = thunder || windSpeed >= 15f
    }

    val temperature = Reading()
    val feelsLike = Reading()
    val sky = Sky()
    val precipitation get() = sky.precipitation
    var windSpeed = 0f
    val onChange = Signal<DeltaEvent>()
    val current get() = this
    val derived get() = this
    fun isStormy() = sky.isStormy()
}

class Settings {
    class Volume {
        var level = 1.0
            private set
        fun setLevel(v: Double) { level = v }
    }

    val volume = Volume()
}

class Colors {
    var color = 0xffffff
        private set

    fun setColor(v: Int) { color = v }
}

class Moment(@get:JvmName("millis") var millis: Long = 0L) {
    fun getMillis() = millis
    fun localTime() = millis
}

class DayInfo(private val season: Season, var flags: Int = 0) {
    fun seasonId() = season.id
    fun isFlagSet(flag: Int) = flags and (1 shl flag) != 0
}

class LightModel {
    var intensity = 1f
    val ambient = this
    fun intensity() = intensity
    fun applyLight(ct: FloatArray, distance: Float, kind: String) {
        val k = if (kind == "snow") (intensity + 1f) / 2f else intensity
        for (i in 0..2) ct[i] *= k
    }
    fun applyTo(ct: FloatArray, distance: Float, kind: String) = applyLight(ct, distance, kind)
}

// One model object seen under the names the landscape code reads it by.
class LandscapeContext {
    var info = LandscapeInfo("village")
    val season = Season()
    val weather = Weather()
    val time = Moment(System.currentTimeMillis())
    val light = LightModel()
    val day = DayInfo(season)
    val onChange = Signal<DeltaEvent>()
    // Loads the context's data; here every value is set by the host, so it ends as soon as it is started.
    val loadTask: AsyncTask? = CompositeTask()
    var launchMode = 0
    var sunElevation = 45f
    var active = true
    var spineManager: Any? = null
    val settings = Settings()
    val colors = Colors()
    val state get() = this
    val model get() = this
    val seasonInfo get() = season
    val seasonModel get() = season
    val seasonState get() = season
    val clock get() = time
    @get:JvmName("wind") val windSpeed get() = weather.windSpeed
    fun getWindSpeed() = weather.windSpeed
    fun calendar() = season
    fun weather() = weather
    fun light() = light
    fun sunElevation() = sunElevation
    fun dayInfo() = day
    fun isActive() = active
    fun updateColorTransform(ct: FloatArray, distance: Float) = light.applyLight(ct, distance, "light")

    // Tells every listener what changed: context parts, weather and sky.
    fun apply(delta: LandscapeContextDelta = LandscapeContextDelta(all = true)) {
        val e = DeltaEvent(delta)
        if (delta.all || delta.weather) {
            weather.onChange.dispatch(e)
            weather.sky.onChange.dispatch(e)
        }
        onChange.dispatch(e)
    }
}
