/*
 * Integer view-type codes that the adapter returns and switches on; each must be distinct.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter

enum class RowType(val rowType: Int) {
    HEADER_TABLE_ROW_TYPE(0),
    PLAYERS_ROW_TYPE(1),
    FOOTER_ROW_TYPE(2),
    TOURNEYS_ROW_TYPE(3),
    NEWS_ROW_TYPE(4),
}
