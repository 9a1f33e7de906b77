package animal.behavior

/**
 * Body pose of an animal; each pose has its own idle and transition animations under [prefix].
 */
enum class AnimalState(val prefix: String) {
    /**
     * STAND uses the walk/ prefix, the same one getSpeedAt treats as walking.
     */
    STAND("walk"),
    SIT("sit"),
    LIE("lie")
}
