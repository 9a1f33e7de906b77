package app.scene

import landscape.LandscapePart
import season.Seasons.SeasonType
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/** The winter layer (snowdrifts, snow on the roofs): its content shows only in its season. */
class Winter : LandscapePart("winter") {
    private var season = SeasonType.WINTER

    fun setSeason(type: SeasonType) {
        season = type
        // Before load nothing is updated; onLoad applies the stored season then.
        if (isLoaded) updateVisibility()
    }

    override fun onLoad() = updateVisibility()

    override fun onUpdate(delta: LandscapeContextDelta) {
        // Only a season change or a full update can change visibility.
        if (delta.all || delta.season) updateVisibility()
    }

    private fun updateVisibility() {
        container.isVisible = landscapeContext.season.getId() == season.id
    }
}
