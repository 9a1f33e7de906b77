package animal.behavior

import levels.LevelInfo
import app.scene.ScriptTargetBase

/**
 * Script target pinned to one level at construction.
 */
abstract class TargetScriptAnimal(level: LevelInfo.LevelId) : ScriptTargetBase() {

    init {
        this.setLevel(level)
    }

    override fun toString(): String {
        return "TargetScriptAnimal(level=${getLevel().label()})"
    }
}
