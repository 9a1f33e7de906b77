/*
 * A script target bound to the level given at construction, with that level's id in its string
 * form.
 */
package animal.behavior

import level.LevelInfo
import app.scene.ScriptTargetBase

abstract class TargetScriptAnimal(level: LevelInfo.LevelId) : ScriptTargetBase() {

    init {
        this.level = level
    }

    override fun toString(): String {
        return "TargetScriptAnimal(level=${level.id})"
    }
}
