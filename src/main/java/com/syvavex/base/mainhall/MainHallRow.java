package com.syvavex.base.mainhall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.highscore.LadderInfoActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.zenberel.utils.Log;

/**
 * Displays one table row of the main hall: table number, both seats' names, ratings and avatars,
 * and the match and ticket text. onFinishInflate must run before setRowItem, because it looks up
 * the child views and attaches click handlers. setRowItem then fills them from a BaseTable and
 * decides which seats show a play button instead of a name. The handlers read the item field at
 * click time, so a reused row acts on whatever table was bound last. Tapping a play button joins
 * the table, tapping a name opens that player's info screen, and tapping a rating on a ladder
 * table opens ladder info.
 */
public class MainHallRow extends LinearLayout {
	/**
	 * Taken once when the row is constructed, from the application's connect manager; the play
	 * buttons' handler uses it to reach the data provider.
	 */
	private TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();
	BaseTable item = null;
	Button whitePlayButton, blackPlayButton;
	FrameLayout whiteFrame;
	FrameLayout blackFrame;
	TextView tableIdLabel;
	TextView whiteNameLabel;
	TextView blackNameLabel;
	TextView whiteRateLabel;
	TextView blackRateLabel;
	TextView matchLabel;
	TextView ticketsLabel;

	public MainHallRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseTable getRowItem() {
		return this.item;
	}

	public void setRowItem(BaseTable pItem) {
		this.item = pItem;
		// A null item only clears the field, leaving every label showing what it showed before.
		if (this.item == null) {
			return;
		}
		tableIdLabel.setText(this.item.getTableNumber());
		blackNameLabel.setText(this.item.getBlackPlayerName());
		whiteNameLabel.setText(this.item.getWhitePlayerName());
		blackRateLabel.setText(this.item.getBlackPlayerRating());
		whiteRateLabel.setText(this.item.getWhitePlayerRating());
		matchLabel.setText(this.item.getMatchString());
		ticketsLabel.setText(this.item.getTicketString());

		// Visibility is reset first because the adapter reuses rows; the seat checks below then
		// set the final state.
		whitePlayButton.setVisibility(View.GONE);
		blackPlayButton.setVisibility(View.GONE);
		blackNameLabel.setVisibility(View.VISIBLE);
		whiteNameLabel.setVisibility(View.VISIBLE);

		// Avatars stay null for an empty seat, so the branch below clears any drawable left over
		// from a previous binding.
		Bitmap blackAvatar = null, whiteAvatar = null;
		if (this.item.getBlackPlayer() != null) {
			blackAvatar = this.item.getBlackPlayer().getAvatar(Player.AvatarSize.SMALL);

			// Seats whose player reports isMoneyPlayer get a blue name, others black; an empty
			// seat keeps the old color, but its name label is hidden below.
			if (this.item.getBlackPlayer().isMoneyPlayer()) {
				blackNameLabel.setTextColor(Color.BLUE);
			} else {
				blackNameLabel.setTextColor(Color.BLACK);
			}
		}
		if (blackAvatar == null) {
			blackNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			BitmapDrawable drawable = new BitmapDrawable(getResources(), blackAvatar);
			blackNameLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}

		if (this.item.getWhitePlayer() != null) {
			whiteAvatar = this.item.getWhitePlayer().getAvatar(Player.AvatarSize.SMALL);

			if (this.item.getWhitePlayer().isMoneyPlayer()) {
				whiteNameLabel.setTextColor(Color.BLUE);
			} else {
				whiteNameLabel.setTextColor(Color.BLACK);
			}
		}
		if (whiteAvatar == null) {
			whiteNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			BitmapDrawable drawable = new BitmapDrawable(getResources(), whiteAvatar);
			whiteNameLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}

		// An empty seat shows its play button in place of the name; on ladder tables the rating
		// label is reused for the ladder text in smaller green type.
		if (this.item.getBlackPlayer() == null) {
			blackPlayButton.setVisibility(View.VISIBLE);
			blackNameLabel.setVisibility(View.GONE);
			if (this.item.isLadderGame()) {
				blackRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				blackRateLabel.setText(R.string.MB_LADDER);
				blackRateLabel.setTextColor(0xFF00A000);
			}
		} else {
			// An occupied seat restores the 16dip black rating style, in case this view last
			// showed the ladder text.
			blackPlayButton.setVisibility(View.GONE);
			blackNameLabel.setVisibility(View.VISIBLE);
			blackRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			blackRateLabel.setTextColor(Color.BLACK);
		}

		if (this.item.getWhitePlayer() == null) {
			whitePlayButton.setVisibility(View.VISIBLE);
			whiteNameLabel.setVisibility(View.GONE);
			if (this.item.isLadderGame()) {
				whiteRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				whiteRateLabel.setText(R.string.MB_LADDER);
				whiteRateLabel.setTextColor(0xFF00A000);
			}
		} else {
			whitePlayButton.setVisibility(View.GONE);
			whiteNameLabel.setVisibility(View.VISIBLE);
			whiteRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			whiteRateLabel.setTextColor(Color.BLACK);
		}

		// Invite-only tables never show play buttons, whatever the seats hold.
		if (this.item.getOpt().inviteOnly) {
			blackPlayButton.setVisibility(View.GONE);
			whitePlayButton.setVisibility(View.GONE);
		}
	}

	public Button getBlackPlayButton() {
		return this.blackPlayButton;
	}

	public Button getWhitePlayButton() {
		return this.whitePlayButton;
	}

	public TextView getBlackNameLabel() {
	    return this.blackNameLabel;
	}

    public TextView getWhiteNameLabel() {
        return this.whiteNameLabel;
    }

	protected void onFinishInflate() {
		super.onFinishInflate();
		tableIdLabel = findViewById(R.id.table_id);
		blackNameLabel = findViewById(R.id.black_name);
		whiteNameLabel = findViewById(R.id.white_name);
		blackRateLabel = findViewById(R.id.black_rate);
		whiteRateLabel = findViewById(R.id.white_rate);
		matchLabel = findViewById(R.id.row_match);
		ticketsLabel = findViewById(R.id.row_tickets);

		whitePlayButton = findViewById(R.id.whitePlayButton);
		blackPlayButton = findViewById(R.id.blackPlayButton);
		whiteFrame = findViewById(R.id.whiteFrame);
		blackFrame = findViewById(R.id.blackFrame);
        
		// One handler serves both play buttons and joins in PLAY mode without naming a seat; it
		// does nothing while the data provider has no current player.
		OnClickListener listener =  new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (client.getDataProvider().getCurrentPlayer() != null) {
                    Log.d(getClass().getSimpleName(), "call joinTable from MainHallActivity, second item click");
                    client.getDataProvider().joinTable(getContext(), item.getTid(), SendMessageHelper.JoinMode.PLAY, false, null);
                }				
			}
		};
		
		blackPlayButton.setOnClickListener(listener);
		whitePlayButton.setOnClickListener(listener);

		// Keeping the buttons unfocusable lets the list row itself still receive clicks.
		whitePlayButton.setFocusable(false);
		blackPlayButton.setFocusable(false);

		blackNameLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Name labels are hidden for empty seats; this check also covers a seat that
				// emptied after binding.
				if (item.getBlackPlayer() == null) {
					return;
				}

				Intent i = new Intent(getContext(), ChatPlayerInfoActivity.class);
				i.putExtra("PLAYER_EXTRA", item.getBlackPlayer().getPid());
				getContext().startActivity(i);
			}
		});

		whiteNameLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.getWhitePlayer() == null) {
					return;
				}

				Intent i = new Intent(getContext(), ChatPlayerInfoActivity.class);
				i.putExtra("PLAYER_EXTRA", item.getWhitePlayer().getPid());
				getContext().startActivity(i);
			}
		});

		OnClickListener infoListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only ladder tables open ladder info; the white player is used when present,
				// otherwise the black one, and the id is passed as a string.
				if (!item.isLadderGame()) {
					return;
				}

				Player role = item.getWhitePlayer();
				if (role == null) {
					role = item.getBlackPlayer();
				}

				if (role == null) {
					return;
				}

				Intent i = new Intent(getContext(), LadderInfoActivity.class);
				i.putExtra("intent_param_other_player_id", String.valueOf(role.getPid()));
				getContext().startActivity(i);
			}
		};

		whiteRateLabel.setOnClickListener(infoListener);
		blackRateLabel.setOnClickListener(infoListener);		
	}

	/**
	 * The adapter calls this after each bind; the tickets label is hidden in free-only mode and
	 * shown in any other mode.
	 */
	public void refresh() {
		if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
			ticketsLabel.setVisibility(View.GONE);
		} else {
			ticketsLabel.setVisibility(View.VISIBLE);
		}
	}

}
