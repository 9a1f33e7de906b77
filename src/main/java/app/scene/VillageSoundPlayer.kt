package app.scene

import core.AppHost
import math.MathHelper
import math.Vector2
import sound.SoundInstance
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class VillageSoundPlayer(private val script: ScriptSpineActor) {
    private val actor get() = script.actor
    private val bound = HashMap<SoundInstance, Float>()

    /** Keeps re-panning the sound to the actor while it plays. */
    fun bindSound(sound: SoundInstance, volume: Float = 1f) {
        bound[sound] = volume
    }

    /** Called every script tick: follows the actor with the bound sounds and forgets the finished ones. */
    fun updateBound() {
        bound.keys.removeAll { !it.isPlaying() }
        bound.forEach { (sound, volume) -> applyPan(sound, volume) }
    }

    fun loadSound(path: String, loop: Boolean = false, volume: Float = 1f): SoundInstance {
        val sound = script.landscapeContext.soundPool.getSound(path)
        playSound(sound, loop, volume)
        return sound
    }

    fun playSound(sound: SoundInstance, loop: Boolean = false, volume: Float = 1f) {
        applyPan(sound, volume)
        // A repeat count of -1 loops without end and 0 plays the sound once.
        sound.setRepeatCount(if (loop) -1 else 0)
        sound.play()
    }

    fun loadSoundDelayed(delay: Long, path: String, loop: Boolean, volume: Float) {
        // The sound is fetched and panned only when the post runs, so its pan follows the actor's
        // position at that moment.
        checkNotNull(AppHost.mainThread).postDelayed({ loadSound(path, loop, volume) }, delay)
    }

    fun playSoundDelayed(delay: Long, sound: SoundInstance, loop: Boolean = false) {
        checkNotNull(AppHost.mainThread).postDelayed({ playSound(sound, loop) }, delay)
    }

    fun loadVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): SoundInstance {
        val sound = script.landscapeContext.soundPool.getSound("village/$name")
        sound.setName(name)
        playSound(sound, loop, volume)
        return sound
    }

    fun loadVillageSoundDelayed(delay: Long, name: String, loop: Boolean = false) {
        checkNotNull(AppHost.mainThread).postDelayed({ loadVillageSound(name, loop) }, delay)
    }

    // Pans by the actor's horizontal screen position and lowers the volume with distance and depth
    fun applyPan(sound: SoundInstance, volume: Float = 1f) {
        // Maps the actor's global x across the stage width onto -1..1, so the left edge gives -1,
        // the centre 0 and the right edge 1.
        val pan = script.container.localToGlobal(Vector2(actor.screenX, actor.screenY)).toArray()[0] / script.landscape.stage.width * 2f - 1f
        // Volume halves at centre and decays by exp(-|pan|), then decays again by depth beyond 740;
        // at worldZ 1240 that factor is exp(-1), about 0.37.
        val attenuatedVolume = exp(-abs(pan)) * volume * .5f * exp(-max(actor.worldZ - 740, 0f) / 500) * MathHelper.falloff(abs(actor.screenX / script.landscape.worldWidth - .5f), .65f, .5f)
        // The actor can stand off stage, so pan is clamped to the -1..1 range.
        sound.setPan(min(max(pan, -1f), 1f))
        sound.setVolume(attenuatedVolume)
    }
}
