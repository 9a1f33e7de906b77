package village

/**
 * The cat's milk bowl by the house (navigation node 2). One cat drinks at a time; drinking drains it.
 */
class MilkBowlState {
    var isPresent = false
    var amount = 0f

    /** Milk was poured; it stays set until the cat that drank the bowl dry has left it. */
    var isFilled = false
        private set

    var isDrinking = false
        set(value) {
            field = value
            // An empty bowl stays filled while the cat still drinks; it clears only when drinking
            // stops with no milk left.
            if (!value && amount <= 0f) isFilled = false
        }

    /** Puts the bowl out full. */
    fun fill() {
        isPresent = true
        isFilled = true
        amount = 1f
    }

    companion object {
        /** Depth of the drinking cat in front of node 2. */
        val bowlOffset = 12f
    }
}
