package care

/** Names from grandpa's skeleton that several classes share. */
object GrandpaAssets {
    /** Slots drawn only with a seasonal skin (sport, winter). */
    val seasonSlots = arrayOf("scarf", "cap", "mitten_left", "mitten_right", "headband")

    /** The mood variants of home-out, happy and sad, which have their own door clips. */
    val homeOutAnimations = arrayOf("home_out/homeout_happy", "home_out/homeout_sad")
}
