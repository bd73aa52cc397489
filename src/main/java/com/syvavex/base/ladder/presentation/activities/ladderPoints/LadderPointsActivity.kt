/*
 * Shows a user's ladder point statement on a screen that requires authorization. newInstance puts
 * the user id (as text) and pts into the Intent extras and starts the screen. onCreate only
 * inflates the layout and wires the back button. Each onResume reads those extras back, loads the
 * statement from PointsRepository in a coroutine on the main dispatcher, binds a fresh
 * LadderPointsAdapter and shows the empty-state text when the statement has no entries.
 */
package com.syvavex.base.ladder.presentation.activities.ladderPoints

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.ladder.data.PointsRepository
import com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler.LadderPointsAdapter
import com.zenberel.utils.ButtonPlus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LadderPointsActivity : BaseActivity() {

    /**
     * Each activity instance creates its own repository, which every onResume load reuses.
     */
    private var pointsRepository: PointsRepository = PointsRepository()

    companion object {
        private const val USER_ID_ARG: String = "uid"
        private const val PTS_ARG: String = "pts"

        // Despite its name, this starts the activity itself and returns nothing useful. The id is
        // stored as a String because onResume reads both extras with getStringExtra.
        fun newInstance(context: Context, userId: Long, pts: String) =
            Intent(context, LadderPointsActivity::class.java).apply {
                with(this) {
                    putExtra(USER_ID_ARG, userId.toString())
                    putExtra(PTS_ARG, pts)
                }
            }.run {
                context.startActivity(this)
            }
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_points)

        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener { onBackPressed() }
    }

    /**
     * Loading here instead of in onCreate means the statement is fetched again each time the
     * screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        try {
            findViewById<View>(R.id.loading_progress).visibility = View.VISIBLE
            findViewById<TextView>(R.id.noPointsTV).visibility = View.GONE
            // Using the main dispatcher lets the view updates after the repository call touch the
            // UI directly.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // Either extra may be null if the activity was started without newInstance; the
                    // load then fails here.
                    val points = pointsRepository.getLadderPoints(
                        intent.getStringExtra(USER_ID_ARG)!!,
                        intent.getStringExtra(PTS_ARG)!!
                    )
                    // A new adapter is built on every load, so it replaces whatever the previous
                    // resume bound.
                    findViewById<RecyclerView>(R.id.content_recycler).apply {
                        adapter = LadderPointsAdapter(
                            points,
                            this@LadderPointsActivity
                        )
                        layoutManager =
                            LinearLayoutManager(this@LadderPointsActivity, LinearLayoutManager.VERTICAL, false)
                    }

                    // An empty statement still leaves the adapter's two fixed rows visible, so
                    // this text is the only sign that there is no data; for example, a size of 0
                    // gives VISIBLE.
                    findViewById<TextView>(R.id.noPointsTV).visibility = if (points.statement.size > 0) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                } catch (e: Exception) {
                    // loading errors are ignored
                }
            }

        } finally {
            findViewById<View>(R.id.loading_progress).visibility = View.GONE
        }
    }
}
