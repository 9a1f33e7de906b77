package app.scene

/** The village landscape, as the script base names it. */
typealias VillageLandscape = HouseLandscape

/** The villager kinds, as the bench scene names them. */
typealias ActorKind = Human
