package com.syvavex.base.invites;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.utils.SortedTable;
import com.zenberel.utils.Log;
import com.zenberel.utils.ReverseComparator;

import java.util.Comparator;

/**
 * Header row of the invites table. Each column header carries its comparator as its view tag, and
 * one shared listener sorts the adapter by it.
 */
class InviteRowHeader extends LinearLayout implements SortedTable.ISortedTable<BaseTable>
{
    Comparator<? super BaseTable> comparator = null;
    /**
     * Starts true, so the first header click flips it to false and sorts ascending.
     */
    boolean reverse = true;
    TextView tableIdHeader;
    TextView playerNameHeader;
    TextView playerRateHeader;
    TextView ladderHeader;
    TextView matchHeader;
    TextView ticketsHeader;
    InvitesActivity.Adapter adapter;

    private TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();

    private final OnClickListener headerListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // There is one direction flag for all headers. Clicking a different column therefore
            // flips the direction too, instead of starting ascending.
            reverse = !reverse;

            if (!reverse)
            {
                // Every header gets its comparator tag in onFinishInflate, and this cast relies on
                // that.
                comparator = (Comparator<? super BaseTable>)v.getTag();
                adapter.sort(comparator);
                Log.d("Simle comporator usage");
            }
            else
            {
                Log.d("Reverse comporator usage");
                comparator = new ReverseComparator<BaseTable>((Comparator<BaseTable>)v.getTag());
                adapter.sort(comparator);
            }
        }
    };

    // we have to sort items
    public Comparator<BaseTable> tableNumberComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable t1, BaseTable t2)
        {
            // Table numbers are strings compared as integers, so "9" sorts before "10". Each one
            // must parse as an int, or parseInt throws.
            return Integer.parseInt(t1.getTableNumber()) - Integer.parseInt(t2.getTableNumber());
        }
    };

    public Comparator<BaseTable> playerNameComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable t1, BaseTable t2)
        {
            // Names are looked up at compare time, so every owner must resolve to a player in the
            // data provider.
            return client.getDataProvider().getPlayer(t1.getOwner()).getName().compareTo(client.getDataProvider().getPlayer(t2.getOwner()).getName());
        }
    };

    public Comparator<BaseTable> playerRateComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable t1, BaseTable t2)
        {
            return client.getDataProvider().getPlayer(t1.getOwner()).getRating() - client.getDataProvider().getPlayer(t2.getOwner()).getRating();
        }
    };

    public Comparator<BaseTable> matchComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable t1, BaseTable t2)
        {
            return t1.getMatchString().compareTo(t2.getMatchString());
        }
    };

    public Comparator<BaseTable> ticketsComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable t1, BaseTable t2)
        {
            return t1.getTicketString().compareTo(t2.getTicketString());
        }
    };

    public Comparator<BaseTable> ladderComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable t1, BaseTable t2)
        {
            return t1.getLadderString().compareTo(t2.getLadderString());
        }
    };

    public InviteRowHeader(Context contex)
    {
        super(contex, null);
    }

    /**
     * The inflater uses this constructor, so getHeader returns table-number order until a header
     * is clicked.
     */
    public InviteRowHeader(Context contex, AttributeSet as)
    {
        super(contex, as);
        this.comparator = tableNumberComparator;
    }

    @Override
    public void setAdapter(Adapter adapter)
    {
        // The cast requires InvitesActivity.Adapter, because header clicks call sort on it.
        this.adapter = (InvitesActivity.Adapter) adapter;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        this.tableIdHeader = findViewById(R.id.table_id_header);
        this.playerNameHeader = findViewById(R.id.player_name_header);
        this.playerRateHeader= findViewById(R.id.player_rate_header);
        this.matchHeader = findViewById(R.id.match_header);
        this.ticketsHeader = findViewById(R.id.tickets_header);
        this.ladderHeader = findViewById(R.id.ladder_header);

        // With the German locale string, the rate header text is set to 12dip.
        if (getContext().getString(R.string.locale).equals("de"))
        {
            playerRateHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }

        tableIdHeader.setOnClickListener(headerListener);
        tableIdHeader.setTag(tableNumberComparator);

        playerRateHeader.setOnClickListener(headerListener);
        playerRateHeader.setTag(playerRateComparator);

        playerNameHeader.setOnClickListener(headerListener);
        playerNameHeader.setTag(playerNameComparator);

        ladderHeader.setOnClickListener(headerListener);
        ladderHeader.setTag(ladderComparator);

        matchHeader.setOnClickListener(headerListener);
        matchHeader.setTag(matchComparator);

        ticketsHeader.setOnClickListener(headerListener);
        ticketsHeader.setTag(ticketsComparator);

        // Same hiding and weighting as InviteRow in ONLY_FREE mode, so header and rows keep
        // matching columns.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE)
        {
            ticketsHeader.setVisibility(View.GONE);

            LayoutParams playerNameParams = (LayoutParams)playerNameHeader.getLayoutParams();
            playerNameParams.weight = 60;

            requestLayout();
        }
    }

    /**
     * The comparator last applied by a click, or table-number order if nothing was clicked yet.
     */
    @Override
    public Comparator<? super BaseTable> getHeader()
    {
        return comparator;
    }
}
