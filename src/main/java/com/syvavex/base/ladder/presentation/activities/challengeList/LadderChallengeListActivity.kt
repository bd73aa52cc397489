/*
 * Shows a list of ladder challenges under a header row. onCreate attaches the adapter to the
 * RecyclerView. Every onResume refetches the list in a main-thread coroutine, gives the adapter
 * its own copy and then asks AvatarsManager for each issuer's avatar. Each avatar callback stores
 * the bitmap on its item and redraws only that row, so rows first appear without pictures and fill
 * in as avatars arrive.
 */
package com.syvavex.base.ladder.presentation.activities.challengeList

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.ladder.data.ChallengeRepository
import com.syvavex.base.ladder.model.challenge.ChallengeListItem
import com.syvavex.base.ladder.presentation.activities.challengeList.recycler.ChallengeListAdapter
import com.syvavex.base.tournament.AvatarsManager
import com.zenberel.utils.ButtonPlus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LadderChallengeListActivity: BaseActivity() {


    /**
     * Starts with an empty list, so only the header shows until the first fetch finishes.
     */
    private var adapter = ChallengeListAdapter(this)
    private val challengeRepository = ChallengeRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_chalenge_list)

        val content = findViewById<RecyclerView>(R.id.content)
        content.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        content.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen refetches the list. A null challenges
        // field leaves the current rows in place.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                challengeRepository.getChallengeList().challenges.let {
                    if (it != null) {
                        adapter.challengeList = it.toMutableList()
                        loadAvatars(it.toMutableList())
                    }
                }
            } catch (e: Exception) {
                // Any failure while fetching or assigning is only printed, and the rows from the
                // last successful load stay on screen.
                e.printStackTrace()
            }
        }

        val backButton = findViewById<ButtonPlus>(R.id.backButton)
        backButton.setOnClickListener {
            onBackPressed()
        }
    }

    private fun loadAvatars(challengeItemList: MutableList<ChallengeListItem>) {
        // Each callback captures its own index i. Both lists are built from the same source in the
        // same order, so i points at the matching item.
        for(i in 0 until challengeItemList.size) {
            AvatarsManager.INSTANCE.loadAvatar(
                challengeItemList[i].issuer.toLong(),
                object : AvatarsManager.OnAvatarLoadedListener {
                    override fun onAvatartLoaded(id: Long, bitmap: Bitmap?) {
                        challengeItemList[i].avatar = bitmap
                        // Adapter position is shifted by one for the header row
                        adapter.notifyItemChanged(i + 1)
                    }
                })
        }
    }

    override fun isAuthorizationRequires() = true

    companion object {
        fun newInstance(context: Context) {
            context.startActivity(Intent(context, LadderChallengeListActivity::class.java))
        }
    }

}
