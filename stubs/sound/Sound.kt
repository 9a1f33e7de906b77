// Stand-in for the host's sound system (sound.SoundInstance, SoundPool, SoundController); nothing is audible here.
package sound

import landscape.LandscapeContext
import rs.core.event.DeltaEvent
import wind.WindModel

class SoundInstance(var path: String) {
    var name = path
        private set
    var pan = 0f
        private set
    private var volume = 1f
    var repeatCount = 0
        private set
    private var playing = false

    fun setName(v: String) { name = v }
    fun setPan(v: Float) { pan = v }
    fun setVolume(v: Float) { volume = v }
    fun setRepeatCount(v: Int) { repeatCount = v }
    fun play() { playing = true }
    fun stop() { playing = false }
    fun isPlaying() = playing
}

class SoundPool {
    private val sounds = HashMap<String, SoundInstance>()
    fun getSound(path: String) = sounds.getOrPut(path) { SoundInstance(path) }
}

// Ambient loop chosen from the weather: rain, strong wind or birds.
class SoundController(private val context: LandscapeContext, private val wind: WindModel) {
    private val pool = SoundPool()
    private var play = false
    var current: SoundInstance? = null
        private set

    fun setPlay(v: Boolean) {
        play = v
        update(null)
    }

    fun start() {
        context.onChange.add(::update)
        update(null)
    }

    private fun update(e: DeltaEvent?) {
        val name = when {
            context.weather.precipitation.isRain() -> "ambient/rain"
            wind.speed > 8f -> "ambient/wind"
            else -> "ambient/birds"
        }
        if (current?.path != name) current?.stop()
        current = pool.getSound(name).also { it.setRepeatCount(-1) }
        current?.setVolume(context.settings.volume.level.toFloat())
        if (play) current?.play() else current?.stop()
    }

    fun dispose() {
        context.onChange.remove(::update)
        current?.stop()
        current = null
    }
}
