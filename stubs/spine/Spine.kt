// Stand-in for the Spine runtime bridge (spine.Spine): it keeps count of the spine managers it hands out.
package spine

class Spine private constructor() {
    private val managers = HashMap<Long, String>()
    private var nextId = 0L

    fun getBridge() = this
    fun createSpineManager(name: String): Long = (++nextId).also { managers[it] = name }
    fun destroySpineManager(id: Long) { managers.remove(id) }
    fun checkConsistency(id: Long) = id in managers

    companion object {
        private val runtime = Spine()
        fun getRuntime() = runtime
    }
}
