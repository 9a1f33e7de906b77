// Stand-in for the host's season ids (season.Seasons).
package season

object Seasons {
    enum class SeasonType(val id: String) { SPRING("spring"), SUMMER("summer"), AUTUMN("autumn"), WINTER("winter") }
}
