// Stand-in for the host's calendar season ids (calendar.SeasonIds).
package calendar

import season.Seasons

object SeasonIds {
    val all: List<String> = Seasons.SeasonType.entries.map { it.id }
}
