// Stand-in for the engine library's task system (rs.core.task).
package rs.core.task

import rs.core.Ticker
import rs.core.event.Signal

open class TaskEvent(val task: AsyncTask)

open class AsyncTask {
    var parent: AsyncTask? = null
    val children = ArrayList<AsyncTask>()
    var isStarted = false
        private set
    @get:JvmName("isRunningState")
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    @get:JvmName("isSuccessState")
    var isSuccess = false
        private set
    val onFinishSignal = Signal<TaskEvent>()
    @get:JvmName("finishCallback") @set:JvmName("finishCallback")
    var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null

    fun setOnFinishCallbackFun(f: (TaskEvent) -> Unit) {
        onFinishCallbackFun = f
    }
    fun setOnFinishCallback(f: (AsyncTask) -> Unit) {
        onFinishCallbackFun = { f(it.task) }
    }
    fun isSuccess() = isSuccess

    fun start() {
        if (isStarted) return
        isStarted = true
        isRunning = true
        onPrepare()
        doRun()
        if (isRunning) doStart()
        if (isRunning) onActivate()
    }

    fun tick(delta: Long) {
        if (!isRunning) return
        doTick(delta)
        for (c in children.toList()) c.tick(delta)
    }

    open fun startChild(child: AsyncTask) {
        child.parent = this
        children.add(child)
        child.start()
    }

    open fun finish() = end(false)
    fun done() = finish()
    open fun cancel() = end(true)

    protected fun end(cancel: Boolean) {
        if (isFinished) return
        isCancelled = cancel
        isSuccess = !cancel
        isRunning = false
        isFinished = true
        for (c in children.toList()) c.cancel()
        if (isStarted) onDeactivate()
        doFinish()
        onCleanup()
        val e = TaskEvent(this)
        onFinishCallbackFun?.invoke(e)
        onFinishSignal.dispatch(e)
        parent?.let {
            it.children.remove(this)
            it.doChildFinish(this)
        }
    }

    protected open fun onPrepare() {}
    protected open fun doRun() {}
    protected open fun doStart() {}
    protected open fun onActivate() {}
    protected open fun doTick(delta: Long) = doTick()
    protected open fun doTick() {}
    protected open fun onDeactivate() {}
    protected open fun doFinish() {}
    protected open fun onCleanup() {}
    protected open fun doChildFinish(subScript: AsyncTask) {}
}

open class CompositeTask : AsyncTask() {
    private val pending = ArrayList<AsyncTask>()
    private var starting = false

    fun add(task: AsyncTask) {
        if (isStarted) startChild(task) else pending.add(task)
    }

    override fun doStart() {
        starting = true
        pending.toList().forEach { if (isRunning) startChild(it) }
        pending.clear()
        starting = false
        doChildFinish(this)
    }

    override fun doChildFinish(subScript: AsyncTask) {
        if (!starting && isRunning && children.isEmpty()) finish()
    }
}

open class WaitTask(private val target: AsyncTask) : AsyncTask() {
    override fun doStart() {
        if (target.isFinished) finish() else target.onFinishSignal.add { if (isRunning) finish() }
    }
}

open class DelayTask(private val ms: Long, private val ticker: Ticker = Ticker.main) : AsyncTask() {
    private var left = 0L
    private val onTick: (Long) -> Unit = { tick(it) }

    override fun doStart() {
        left = ms
        ticker.onTick.add(onTick)
    }

    override fun doTick(delta: Long) {
        left -= delta
        if (left <= 0) finish()
    }

    override fun doFinish() {
        ticker.onTick.remove(onTick)
    }
}
