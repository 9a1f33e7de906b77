package app.scene

/** What grandpa's scripts share through the life part: the guest actors of his scenes. */
class GrandpaBaseScriptElement(private val life: VillageLifePart) {
    fun partnerActor() = life.guestActor

    fun followerActor() = life.secondGuestActor
}
