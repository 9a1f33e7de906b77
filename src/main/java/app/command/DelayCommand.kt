package app.command

/** Waits the given milliseconds of scene time; the actor keeps its current animation. */
open class DelayCommand(private val durationMs: Int = DEFAULT_MS) : ActionTask() {
    private var left = 0f

    override fun getName(): String = "delay($durationMs)"

    override fun onStart() {
        // Milliseconds to seconds: 500 gives 0.5.
        left = durationMs / 1000f
    }

    override fun update(dt: Float) {
        // Scaled by timeScale. For example, at 2 a 500 ms delay ends after 0.25 s of frames.
        left -= dt * getScript().timeScale
        if (left <= 0f) finish()
    }

    companion object {
        /** The short pause scripts take before they leave. */
        const val DEFAULT_MS = 500
    }
}
