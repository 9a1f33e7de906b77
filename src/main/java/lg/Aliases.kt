// Names the artist and apple-tree scenes import from package lg, kept under their project names.
package lg

typealias AnimationStart = app.command.AnimationStart
typealias DelayTask = app.command.DelayCommand
typealias EndEvent = app.command.EndEvent
typealias MoveTask = app.command.MoveTask

/** The queued command as these scenes name its hooks: describe, begin, updateMotion, advance. */
abstract class ActionTask : app.command.ActionTask() {
    open fun describe(): String = this::class.simpleName ?: "action"

    override fun getName() = describe()

    protected open fun begin() {
    }

    override fun play() = begin()

    /** Per frame; by default the command lasts as long as track 0's clip. */
    open fun updateMotion(dt: Float) = updateAnimation(0, dt)

    override fun update(dt: Float) = updateMotion(dt)

    protected fun advance(track: Int, dt: Float) = updateAnimation(track, dt)
}
