package app.scene

/** The village landscape, as the script base names it. */
typealias VillageLandscape = HouseLandscape
