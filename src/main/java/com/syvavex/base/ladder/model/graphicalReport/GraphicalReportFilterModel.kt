/*
 * Mutable holder for six non-null strings, yyf through ddt, compared by value.
 */
package com.syvavex.base.ladder.model.graphicalReport

data class GraphicalReportFilterModel (

    var yyf : String,
    var mmf : String,
    var ddf : String,
    var yyt : String,
    var mmt : String,
    var ddt : String
)
