package village

/** Where the village stands; the WEST region dresses grandpa in his american skins. */
class VillageLocation(var region: Region = Region.EAST) {
    /**
     * A location made without a region is EAST.
     */
    enum class Region { EAST, WEST }
}
