/*
 * Searches for players as the user types. Each text change goes to delaySearch, which cancels any
 * pending search and starts a new coroutine that waits 600 ms and then asks the repository for
 * matches. The result list goes to onPlayersLoaded. That method creates the adapter on the first
 * result and attaches it to the recycler, and later results only replace the adapter's player
 * list. Only the most recent keystroke's search can still be waiting, because delaySearchJob
 * always holds the newest job.
 */
package com.syvavex.base.ladder.presentation.activities.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.ladder.data.SearchPlayerRepository
import com.syvavex.base.ladder.model.search.SearchPlayer
import com.syvavex.base.ladder.presentation.activities.search.recycler.LadderSearchAdapter
import com.zenberel.utils.ButtonPlus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class LadderSearchActivity : BaseActivity() {
    companion object {
        fun newInstance(context: Context) {
            val intent = Intent(context, LadderSearchActivity::class.java)
            context.startActivity(intent)
        }
    }

    private val searchPlayerRepository = SearchPlayerRepository()
    private var searchAdapter: LadderSearchAdapter? = null
    /**
     * Holds the newest pending search so the next keystroke can cancel it.
     */
    private var delaySearchJob: Deferred<Unit>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_search)

        findViewById<RecyclerView>(R.id.searchPlayersRecycler).layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )

        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
        findViewById<EditText>(R.id.searchPlayerEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Reads the field's whole current text, so every change, including a deletion,
                // searches the full string.
                delaySearch(findViewById<EditText>(R.id.searchPlayerEditText).text.toString())
            }
        })
    }

    fun delaySearch(searchText: String) {
        // For example, typing "abc" quickly makes three calls: the jobs for "a" and "ab" are
        // cancelled during their delay, so only "abc" reaches the repository.
        delaySearchJob?.cancel()
        // Each call builds its own scope on the main dispatcher, so the results are delivered on
        // the UI thread where the recycler can be touched.
        delaySearchJob = CoroutineScope(Dispatchers.Main).async {
            // Wait for typing to pause before searching
            delay(600)

            val players = searchPlayerRepository.searchPlayers(searchText)
            this@LadderSearchActivity.onPlayersLoaded(players)
        }
    }

    fun onPlayersLoaded(players: List<SearchPlayer>) {
        // The adapter is created lazily on the first result and attached once, so each later
        // search only swaps its data.
        if (searchAdapter == null) {
            searchAdapter = LadderSearchAdapter(this)
            this.findViewById<RecyclerView>(R.id.searchPlayersRecycler).adapter = searchAdapter
        }
        searchAdapter!!.players = players
    }

    override fun isAuthorizationRequires(): Boolean = true
}
