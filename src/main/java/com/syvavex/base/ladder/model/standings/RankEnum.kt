/*
 * Ten fixed bands of 500 places, covering places 1 to 5000, each with a label.
 */
package com.syvavex.base.ladder.model.standings

/**
 * valueRank is the band's first place, so TOP_1000 gives 501.
 */
enum class RankEnum(val valueRank: Int, val nameRank: String) {
    TOP_500(1, "1 to 500"),
    TOP_1000(501, "501 to 1000"),
    TOP_1500(1001, "1001 to 1500"),
    TOP_2000(1501, "1501 to 2000"),
    TOP_2500(2001, "2001 to 2500"),
    TOP_3000(2501, "2501 to 3000"),
    TOP_3500(3001, "3001 to 3500"),
    TOP_4000(3501, "3501 to 4000"),
    TOP_4500(4001, "4001 to 4500"),
    TOP_5000(4501, "4501 to 5000")

}
