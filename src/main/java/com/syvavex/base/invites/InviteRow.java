package com.syvavex.base.invites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

/**
 * Row view for one invitation. The labels are looked up in onFinishInflate, so setRowItem only
 * works on a row inflated from its layout.
 */
class InviteRow extends LinearLayout
{
    TextView tableIdLabel;
    TextView playerNameLabel;
    TextView playerRateLabel;
    TextView ladderLabel;
    TextView matchLabel;
    TextView ticketsLabel;
    BaseTable item = null;

    public InviteRow(Context context, AttributeSet as)
    {
        super(context, as);
    }

    public void setRowItem(BaseTable table)
    {
        this.item = table;

        // The owner id is resolved to a Player through the data provider. The player's name,
        // rating and avatar are shown in this row.
        Player p = BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider().getPlayer(item.getOwner());

        tableIdLabel.setText(item.getTableNumber());

        matchLabel.setText(item.getMatchString());
        ticketsLabel.setText(item.getTicketString());

        playerNameLabel.setText(p.getName());
        playerRateLabel.setText(Integer.toString(p.getRating()));
        ladderLabel.setText(item.getLadderString());

        Bitmap avatarPicture = p.getAvatar(Player.AvatarSize.SMALL);

        // Rows are recycled by the adapter, so the drawable is cleared when there is no avatar.
        // Otherwise the previous row's avatar would stay on this one.
        if (avatarPicture == null)
        {
            playerNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        else
        {
            Drawable d = new BitmapDrawable(getResources(), avatarPicture);
            playerNameLabel.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }

        // In ONLY_FREE mode the tickets column is hidden and the name column takes weight 60.
        // InviteRowHeader does the same, so keep the two in step or the columns stop lining up.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE)
        {
            ticketsLabel.setVisibility(View.GONE);

            LayoutParams playerNameParams = (LayoutParams)playerNameLabel.getLayoutParams();
            playerNameParams.weight = 60;

            requestLayout();
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        this.tableIdLabel = findViewById(R.id.table_id);
        this.playerNameLabel = findViewById(R.id.player_name);
        this.playerRateLabel= findViewById(R.id.player_rate);
        this.ladderLabel = findViewById(R.id.ladder);
        this.matchLabel = findViewById(R.id.match);
        this.ticketsLabel = findViewById(R.id.tickets);
    }


}
