/*
 * Fetches a ranking report over a date range from lspot.plx through the injected NetworkIface and
 * parses the JSON into ResponseGraphicalReport. Parsing uses a Gson configured with a custom
 * adapter for boolean fields.
 */
package com.syvavex.base.ladder.data

import com.syvavex.base.Game
import com.syvavex.base.ladder.model.graphicalReport.GraphicalReportFilterModel
import com.syvavex.base.ladder.model.graphicalReport.ResponseGraphicalReport
import com.syvavex.base.ladder.presentation.activities.graphicalReport.BooleanTypeAdapter
import com.google.gson.Gson

class GraphicalReportRepository(private val client: NetworkIface) {

    suspend fun getReport(timeModel: GraphicalReportFilterModel): ResponseGraphicalReport {
        val result = executeRequest(timeModel)
        return createGson().fromJson(result, ResponseGraphicalReport::class.java)
    }

    suspend fun executeRequest(timeModel: GraphicalReportFilterModel): String {
        // Every request asks for ranks 1 to 999. Each month is sent as its stored value plus one,
        // so an mmf of "2" goes out as "3", and a non-numeric month throws NumberFormatException.
        return client.executeRequest(
            "lspot.plx",
            listOf(
                "gid" to Game.getInstance().gameId.toString(),
                "rankL" to "1",
                "rankR" to "999",
                "yyf" to timeModel.yyf,
                "mmf" to (timeModel.mmf.toInt() + 1).toString(),
                "ddf" to timeModel.ddf,
                "yyt" to timeModel.yyt,
                "mmt" to (timeModel.mmt.toInt() + 1).toString(),
                "ddt" to timeModel.ddt,
                "json" to "1"
            )
        )
    }

    private fun createGson(): Gson =
        Gson().newBuilder()
            .registerTypeAdapter(Boolean::class.java, BooleanTypeAdapter())
            .create()

}
