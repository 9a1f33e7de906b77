// Stand-in for the landscape engine's projection settings (projection.ProjectionConfig).
package projection

class ProjectionConfig {
    var originX = 0f
        private set
    var originY = 0f
        private set
    var groundY = 0f
        private set
    var near = 1f
        private set
    var far = 1f
        private set

    fun setOriginX(v: Float) { originX = v }
    fun setOriginY(v: Float) { originY = v }
    fun setGroundY(v: Float) { groundY = v }
    fun setNear(v: Float) { near = v }
    fun setFar(v: Float) { far = v }
}
