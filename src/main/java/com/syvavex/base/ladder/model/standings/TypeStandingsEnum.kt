/*
 * Eight standings kinds, each pairing a short lowercase key with a readable title.
 */
package com.syvavex.base.ladder.model.standings

/**
 * valueTypeStandings holds the key and nameTypeStandings the title, so MOST_WINS gives "wins" and
 * "Most Wins".
 */
enum class TypeStandingsEnum(val valueTypeStandings: String, val nameTypeStandings: String) {
    TOP_RANK("rank", "Top Rank"),
    MOST_WINS("wins", "Most Wins"),
    TOP_WIN_PERCENT("win_pc", "Top Win Percent"),
    MOST_GAMES_PLAYED("ngames", "Most Games Played"),
    MOST_TOURNEY_GAMES_WON("nwontrngames", "Most Tourney Games Won"),
    MOST_TOURNEYS_WON("ntrnwon", "Most Tourneys Won"),
    FORMER_NUMBER_ONES("ones", "Former Number Ones"),
    LAST_MONTHLY_PRIZE_WINNERS("lastprizes", "Last Monthly Prize Winners")

}
