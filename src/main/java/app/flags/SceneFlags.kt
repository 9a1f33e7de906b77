package app.flags

/** Scene state set by shots and read by the village while the landscape runs. */
object SceneFlags {
    /** Set once the new-year night shot has been put together. */
    var newYearReady = false
}
