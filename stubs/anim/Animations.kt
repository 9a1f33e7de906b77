// Stand-in for the Spine animation manager (anim.Animations): while playing, each tick advances every live spine object.
package anim

import rs.core.Ticker
import rs.lib.mp.spine.SpineObject

class Animations private constructor(private val ticker: Ticker) {
    var isPlaying = false
        private set
    private val onTick: (Long) -> Unit = { dt -> if (isPlaying) SpineObject.live.toList().forEach { it.update(dt / 1000f) } }

    init {
        ticker.onTick.add(onTick)
    }

    fun setPlay(play: Boolean) { isPlaying = play }
    fun dispose() { ticker.onTick.remove(onTick) }

    companion object {
        fun create(ticker: Ticker) = Animations(ticker)
    }
}
