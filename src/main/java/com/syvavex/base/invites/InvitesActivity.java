package com.syvavex.base.invites;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.purchaseTickets.TicketPurchase;
import com.syvavex.base.utils.SortedTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists pending invitations. The list is refreshed from the data provider only while the activity
 * is resumed.
 */
public class InvitesActivity extends BaseActivity implements DataProvider.OnInvitationsListChangeListener
{
    /**
     * Every row this adapter creates is an InviteRow, which is what makes the convertView cast
     * hold.
     */
    public class Adapter extends ArrayAdapter<BaseTable>
    {
        public Adapter(Context context, List<BaseTable> tables)
        {
            super(context, R.layout.invites_table_row, tables);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            InviteRow row;
            if(convertView != null)
            {
                row = (InviteRow) convertView;
            }
            else
            {
                row = (InviteRow) getLayoutInflater().inflate(R.layout.invites_table_row, parent, false);
            }

            row.setRowItem(this.getItem(position));
            return row;
        }

    }

    /**
     * Static, but replaced on every onCreate and closed in onDestroy.
     */
    private static TicketPurchase ticketPurchase;

    private List<BaseTable> list;
    private ViewGroup rootElement;
    private Button declineAllButon;
    private CheckBox doNotDisturbButton;
    private SortedTable<BaseTable> mainTable;
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ticketPurchase = new TicketPurchase(this);

        setContentView(R.layout.invites_layout);
        initControls();
    }

    private void initControls()
    {
        // Avatars are initialised before any row asks a player for its avatar.
        Avatar.initAvatars(this);

        declineAllButon = findViewById(R.id.declineButton);
        doNotDisturbButton = findViewById(R.id.disturbButton);

        DataProvider dataProvider = getConnectManager().getTcpClient().getDataProvider();
        // The stored value is applied before the listener is attached, so restoring it does not
        // send setDoNotDisturb back.
        final boolean doNotDisturb = dataProvider.getDoNotDisturb();

        doNotDisturbButton.setChecked(doNotDisturb);
        doNotDisturbButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                getConnectManager().getTcpClient().getDataProvider().setDoNotDisturb(isChecked);
            }
        });

        declineAllButon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getConnectManager().getTcpClient().getDataProvider().clearInvites();
            }
        });

        list = new ArrayList<>();
        rootElement = findViewById(R.id.rootElement);

        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated against rootElement only to get LinearLayout params, then attached later.
        // Weight 100 with height 0 makes it fill the remaining vertical space.
        mainTable = (SortedTable<BaseTable>)inflater.inflate(R.layout.sorted_table_layout, rootElement, false);
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)mainTable.getLayoutParams();
        layout.weight = 100;
        layout.height = 0;

        mainTable.setLayoutParams(layout);

        adapter = new Adapter(this, list);
        rootElement.addView(mainTable, 1);
        mainTable.setAdapter(adapter);

        // The header is added as child 0 of the table, above the list, rather than as a list
        // header. List positions therefore index the adapter directly.
        InviteRowHeader header = (InviteRowHeader) inflater.inflate(R.layout.invites_table_row_header, null);
        mainTable.setHeader(header);
        mainTable.addView(header, 0);

        mainTable.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                BaseTable table = adapter.getItem(position);
                joinTable(table);
            }
        });
    }

    /**
     * The invite sender is the white player if set, otherwise the black one. With neither, no
     * dialog is shown.
     */
    private void joinTable(final BaseTable table)
    {
        Player player = null;

        if (table.getWhitePlayer() != null) {
            player = table.getWhitePlayer();
        } else if (table.getBlackPlayer() != null) {
            player = table.getBlackPlayer();
        }

        if (player == null) {
            return;
        }

        final String items[] = { getString(R.string.MB_ACCEPT), getString(R.string.MB_DECLINE), getString(R.string.MB_DONTDISTURB)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(String.format(getString(R.string.invite_from), player.getName()));
        builder.setSingleChoiceItems(items, android.R.layout.select_dialog_singlechoice, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                DataProvider data = getConnectManager().getTcpClient().getDataProvider();

                // Cases follow the order of items: accept, decline, do not disturb. Reorder both
                // together.
                switch (which) {
                case 0:
                    // The screen closes only when acceptInvite reports success.
                    if (data.acceptInvite(InvitesActivity.this, table.getTid(), false, null)) {
                        finish();
                    }
                    break;
                case 1:
                    data.rejectInvite(table);
                    break;
                case 2:
                    data.setDoNotDisturb(true);
                    // This keeps the checkbox in sync. If it was unchecked, its listener also
                    // calls setDoNotDisturb(true) a second time.
                    doNotDisturbButton.setChecked(true);
                    break;
                }

                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DataProvider dataProvider = getConnectManager().getTcpClient().getDataProvider();

        // Changes made while paused are not delivered, so the current list is pushed in right
        // away.
        dataProvider.addOnInvitationsListChangeListener(this);

        onInvitationsListChanged(dataProvider.getInvitationsList());
    }

    @Override
    protected void onPause() {
        super.onPause();

        DataProvider dataProvider = getConnectManager().getTcpClient().getDataProvider();
        dataProvider.removeOnInvitationsListChangeListener(this);
    }

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    @Override
    public void onInvitationsListChanged(List<? extends BaseTable> invites) {
        // The list is rebuilt from scratch each time, then the current sort is reapplied so the
        // chosen order survives refreshes.
        adapter.clear();

        for (BaseTable table : invites) {
            adapter.add(table);
        }

        adapter.sort(mainTable.getComparator());
    }

    public void buyTickets()
    {
        logEvent("buy_tickets_click");
        logEvent("buy_tickets_invites_screen");
        ticketPurchase.startBuyTickets();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The billing connection lives only as long as this activity.
        ticketPurchase.closeBillingConnection();
    }
}
