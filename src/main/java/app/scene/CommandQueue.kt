package app.scene

import app.command.ActionTask
import kotlin.reflect.KClass

class CommandQueue(private val script: ScriptSpineActor) {
    private val commands: MutableList<ActionTask> = ArrayList()
    private val pendingCommands: MutableList<ActionTask> = ArrayList()
    /**
     * An EmptyCommand stands for idle, so currentCommand is never null.
     */
    @get:JvmName("currentCommandValue")
    var currentCommand: ActionTask = EmptyCommand(script)
        private set
    var stateType: KClass<*> = EmptyCommand::class
        private set

    private inner class EmptyCommand(script: ScriptSpineActor) : ActionTask() {
        private val commandName = "empty"

        init {
            setScript(script)
        }

        override fun getName(): String = commandName
    }

    fun addCommand(cmd: ActionTask): Boolean = commands.add(cmd)

    fun insertCommands(index: Int, cmds: List<ActionTask>): Boolean = commands.addAll(index, cmds)

    fun addCommands(cmds: List<ActionTask>): Boolean = commands.addAll(cmds)

    fun addPendingCommand(cmd: ActionTask): Boolean = pendingCommands.add(cmd)

    fun flushPending(atEnd: Boolean = false) {
        val index = if (atEnd) commands.size else 0
        commands.addAll(index, pendingCommands)
        pendingCommands.clear()
    }

    fun cancelCurrent() {
        if (!currentCommand.isFinished()) {
            currentCommand.cancel()
        }
    }

    fun isEmpty(): Boolean = commands.isEmpty()

    /** Nothing queued or running: the script waits for its reset or its AI to give it more. */
    fun isIdle(): Boolean = commands.isEmpty() && stateType == EmptyCommand::class

    /**
     * Only the leading run of commands matching the type is collected. Scanning stops at the first
     * command that does not match.
     */
    fun firstIfOfType(type: KClass<*>): ActionTask? {
        val sublist: MutableList<ActionTask> = ArrayList()
        for (c in commands) {
            if (type.isInstance(c)) sublist.add(c) else break
        }
        return sublist.firstOrNull()
    }

    fun hasCommand(predicate: (ActionTask) -> Boolean = { true }): Boolean = commands.any(predicate)

    /** Drops the queued commands that match, e.g. the work steps when rain starts. */
    fun removeWhere(predicate: (ActionTask) -> Boolean): Boolean = commands.removeAll(predicate)

    fun clear() {
        commands.clear()
    }

    fun startCommand(cmd: ActionTask) {
        cmd.setScript(script)
        currentCommand = cmd
        // A command that reports the base ActionTask as its type is tracked by its concrete class
        // instead.
        stateType = if (cmd.getType() == ActionTask::class) cmd::class else cmd.getType()
        // Listeners are told about the new state before start runs.
        script.onStateChanged(currentCommand)
        currentCommand.start()
    }

    /** Set once the queue has been refilled in this frame's update. */
    private var refilled = false

    fun update(dt: Float) {
        // The queue is refilled at most once per frame: commands that all end at once must not
        // make the script refill and run them again and again within the same frame.
        refilled = false
        // The loop keeps ticking while a real command is running or the queue can supply one. A
        // command that finishes at once lets the next one start in the same frame.
        while (!currentCommand.isFinished() && stateType != EmptyCommand::class || processQueue()) {
            currentCommand.tick(dt)
            if (!currentCommand.isFinished()) {
                break
            }
        }
    }

    /**
     * An unfinished command is cancelled if cancelRunning is set or it is the idle command.
     * Otherwise the queue leaves it running and returns false.
     */
    private fun processQueue(cancelRunning: Boolean = true): Boolean {
        if (!currentCommand.isFinished()) {
            if (cancelRunning || stateType == EmptyCommand::class) {
                currentCommand.cancel()
            } else {
                return false
            }
        }
        while (true) {
            // Commands inserted meanwhile (insertCommand) go before the rest of the queue.
            flushPending()
            if (commands.isEmpty()) {
                // When the queue is empty, the AI function may refill it. Without an AI function
                // the script is reset.
                if (script.isAiEnabled && !refilled) {
                    refilled = true
                    val ai = script.aiFunction
                    if (ai != null) {
                        ai.invoke(script)
                    } else {
                        script.reset()
                    }
                }
                if (commands.isEmpty()) {
                    break
                }
            }
            val nextCmd = commands.removeAt(0)
            startCommand(nextCmd)
            // Commands that finish as soon as they start are skipped, and the loop moves on to the
            // next one.
            if (!currentCommand.isFinished()) {
                return true
            }
        }
        // This check avoids replacing an idle command with a new idle one and notifying listeners
        // again.
        if (stateType == EmptyCommand::class) {
            return false
        }
        startCommand(EmptyCommand(script))
        return false
    }
}
