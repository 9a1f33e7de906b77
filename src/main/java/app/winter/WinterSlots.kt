package app.winter

import care.GrandpaAssets

/** Slots of grandpa's skeleton that belong to the seasonal (winter) skins. */
object WinterSlots {
    fun slotNames(): List<String> = GrandpaAssets.seasonSlots.toList()
}
