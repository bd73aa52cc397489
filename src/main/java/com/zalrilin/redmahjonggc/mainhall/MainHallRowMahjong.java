/*
 * Shows one mahjong table as a list row: table number, match and ticket text, and one slot per
 * seat. Each slot holds a player, or the play button for the first free seat. onFinishInflate
 * caches the four seat views and their children, and the adapter calls setRowItem and then refresh
 * on each bind. setRowItem sizes the seat slots from the window width, recomputing only when the
 * seat count differs from the last one used, then fills each seat through fillPlayerView or
 * showPlayButton. Tapping a name opens the player info screen; tapping the play button asks the
 * TCP client to join the table.
 */
package com.zalrilin.redmahjonggc.mainhall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrilin.redmahjonggc.R;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.UserHelper;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class MainHallRowMahjong extends LinearLayout {
    private TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();

    /**
     * Seat count the slot widths were last computed for; -1 forces the first bind that sees a
     * known width to compute them.
     */
    int currentTypePlayerSize = -1;
    /**
     * Match label width that setRowItem treats as unwidened; only a label at exactly this width
     * receives the leftover pixels.
     */
    final int defaultMatchViewSize = DIPConvertor.dptopx(80);

    private TextView tableIdLabel;
    private AutofitTextView matchLabel;
    private TextView ticketsLabel;
    private LinearLayout playersContainer;

    private RelativeLayout firstPlayerView;
    private TextView firstPlayerTextView;
    private ImageView firstPlayerRatingImageView;

    private RelativeLayout secondPlayerView;
    private TextView secondPlayerTextView;
    private ImageView secondPlayerRatingImageView;

    private RelativeLayout thirdPlayerView;
    private TextView thirdPlayerTextView;
    private ImageView thirdPlayerRatingImageView;

    private RelativeLayout fourthPlayerView;
    private TextView fourthPlayerTextView;
    private ImageView fourthPlayerRatingImageView;

    private RelativeLayout playButtonView;

    private BaseTable item = null;

    /**
     * Result of calculatePlayerContainerWidth: the width of each seat slot, and the per-slot
     * pixels that rounding left over. The leftover is negative when slots were made wider than the
     * exact share.
     */
    private class PlayersContainerResults {
        private int itemWidthPx;
        private float notDistributedRemainedPixels;

        public PlayersContainerResults(int itemWidthPx, float remainedDpToDistribute) {
            this.itemWidthPx = itemWidthPx;
            this.notDistributedRemainedPixels = remainedDpToDistribute;
        }

        public int getItemWidthPx() {
            return itemWidthPx;
        }

        public void setItemWidthPx(int itemWidthPx) {
            this.itemWidthPx = itemWidthPx;
        }

        public float getNotDistributedRemainedPixels() {
            return notDistributedRemainedPixels;
        }

        public void setNotDistributedRemainedPixels(float notDistributedRemainedPixels) {
            this.notDistributedRemainedPixels = notDistributedRemainedPixels;
        }

        @Override
        public String toString() {
            return "PlayersContainerResults{" +
                    "itemWidthPx=" + itemWidthPx +
                    ", notDistributedRemainedPixels=" + notDistributedRemainedPixels +
                    '}';
        }
    }

    public BaseTable getRowItem() {
        return item;
    }

    public MainHallRowMahjong(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tableIdLabel = findViewById(R.id.table_id);
        matchLabel = findViewById(R.id.row_match);
        ticketsLabel = findViewById(R.id.row_tickets);
        playersContainer = findViewById(R.id.players_container);

        firstPlayerView = findViewById(R.id.first_player);
        // Every seat layout reuses the same child ids, so the name and rating views are looked up
        // inside the seat, not the whole row.
        firstPlayerTextView = firstPlayerView.findViewById(R.id.player_name);
        firstPlayerRatingImageView = firstPlayerView.findViewById(R.id.player_rating_color);
        firstPlayerView.setVisibility(View.GONE);

        secondPlayerView = findViewById(R.id.second_player);
        secondPlayerTextView = secondPlayerView.findViewById(R.id.player_name);
        secondPlayerRatingImageView = secondPlayerView.findViewById(R.id.player_rating_color);
        secondPlayerView.setVisibility(View.GONE);

        thirdPlayerView = findViewById(R.id.third_player);
        thirdPlayerTextView = thirdPlayerView.findViewById(R.id.player_name);
        thirdPlayerRatingImageView = thirdPlayerView.findViewById(R.id.player_rating_color);
        thirdPlayerView.setVisibility(View.GONE);

        fourthPlayerView = findViewById(R.id.fourth_player);
        fourthPlayerTextView = fourthPlayerView.findViewById(R.id.player_name);
        fourthPlayerRatingImageView = fourthPlayerView.findViewById(R.id.player_rating_color);
        fourthPlayerView.setVisibility(View.GONE);

        playButtonView = findViewById(R.id.play_button_layout);
        playButtonView.setVisibility(View.GONE);
    }

    public void refresh() {
        // Runs on every bind because a recycled row keeps whatever ticket visibility it had
        // before.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            ticketsLabel.setVisibility(View.GONE);
        } else {
            ticketsLabel.setVisibility(View.VISIBLE);
        }
    }

    public void setRowItem(BaseTable item) {
        this.item = item;
        // A null table only clears the stored item; the views keep showing the previously bound
        // table.
        if (item == null) return;

        tableIdLabel.setText(this.item.getTableNumber());
        matchLabel.setText(this.item.getMatchString());
        ticketsLabel.setText(this.item.getTicketString());

        // Seats in the order white, black, blue, red. A getter may return null for a free seat,
        // and the list keeps that null so index i - 1 still matches seat i.
        List<Player> players = new ArrayList<Player>();
        players.add(this.item.getWhitePlayer());
        players.add(this.item.getBlackPlayer());
        players.add(this.item.getBluePlayer());
        players.add(this.item.getRedPlayer());

        boolean buttonWasShown = false;

        // Starts from all hidden because this view may be recycled from a row that showed another
        // table.
        hideAllViewsInPlayersContainer();

        // Requires the context to be an Activity. Before layout the width is 0, so rowViewWidth
        // goes negative and sizing is skipped; currentTypePlayerSize stays unchanged and a later
        // bind retries.
        int activityWidth = ((Activity)getContext()).getWindow().getDecorView().getWidth();
        int rowViewWidth = activityWidth - DIPConvertor.dptopx(215);

        if (rowViewWidth > 0 && currentTypePlayerSize != ((MahjongTableOptions) this.item.getOpt()).getPlayersNumber()) {
            PlayersContainerResults results = calculatePlayerContainerWidth(rowViewWidth, ((MahjongTableOptions)this.item.getOpt()).getPlayersNumber());
            currentTypePlayerSize = ((MahjongTableOptions)this.item.getOpt()).getPlayersNumber();

            int pixelsPerPlayer = results.getItemWidthPx();
            // Example: 604 px over 4 seats gives 152 px slots with -1 per slot, so -4 here. The
            // players container grows by 4 to fit 4 × 152 = 608, and a match label still at its
            // default width shrinks by 4. The compound assignments below truncate this float to
            // int.
            float pixelsToDistributeToMatchText = results.getNotDistributedRemainedPixels() * ((MahjongTableOptions) this.item.getOpt()).getPlayersNumber();

            if (matchLabel.getWidth() == defaultMatchViewSize) {
                ViewGroup.LayoutParams matchLayoutParams = matchLabel.getLayoutParams();
                matchLayoutParams.width += pixelsToDistributeToMatchText;
                matchLabel.setLayoutParams(matchLayoutParams);
            }

            ViewGroup.LayoutParams params = playersContainer.getLayoutParams();
            params.width -= pixelsToDistributeToMatchText;
            playersContainer.setLayoutParams(params);

            // One LayoutParams object is shared by all five slot views, so they always have the
            // same width.
            LayoutParams playersWidgetsSize = new LayoutParams(pixelsPerPlayer, ViewGroup.LayoutParams.MATCH_PARENT);
            firstPlayerView.setLayoutParams(playersWidgetsSize);
            secondPlayerView.setLayoutParams(playersWidgetsSize);
            thirdPlayerView.setLayoutParams(playersWidgetsSize);
            fourthPlayerView.setLayoutParams(playersWidgetsSize);
            playButtonView.setLayoutParams(playersWidgetsSize);
        }

        // Seats beyond the four player getters get a null player and match no case in the switches
        // below.
        for  (int i = 1; i <= ((MahjongTableOptions)this.item.getOpt()).getPlayersNumber(); i++) {
            Player currentPlayer = null;

            if (i <= players.size()) {
                currentPlayer = players.get(i - 1);
            }

            // A seat shows a player view when it has a player, when the play button is already
            // placed, or on invite-only tables, which never get the button. Example with players
            // A, null, C, null on four seats: seat 1 shows A, seat 2 becomes the button, seat 3
            // shows C and seat 4 a blank name.
            if (currentPlayer != null || buttonWasShown || this.item.getOpt().inviteOnly) {
                switch (i) {
                    case 1:
                        fillPlayerView(firstPlayerView, currentPlayer);
                        firstPlayerView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        fillPlayerView(secondPlayerView, currentPlayer);
                        secondPlayerView.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        fillPlayerView(thirdPlayerView, currentPlayer);
                        thirdPlayerView.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        fillPlayerView(fourthPlayerView, currentPlayer);
                        fourthPlayerView.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                // The first free seat is replaced by the play button
                buttonWasShown = true;
                showPlayButton(playButtonView);
                playButtonView.setVisibility(View.VISIBLE);
                // Removing and re-adding at child index i - 1 moves the button to where the free
                // seat sits, given that the seat views are the container's children in seat order.
                playersContainer.removeView(playButtonView);
                playersContainer.addView(playButtonView, i - 1);

                switch (i) {
                    case 1:
                        firstPlayerView.setVisibility(View.GONE);
                        break;
                    case 2:
                        secondPlayerView.setVisibility(View.GONE);
                        break;
                    case 3:
                        thirdPlayerView.setVisibility(View.GONE);
                        break;
                    case 4:
                        fourthPlayerView.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    private void hideAllViewsInPlayersContainer() {
        firstPlayerView.setVisibility(View.GONE);
        secondPlayerView.setVisibility(View.GONE);
        thirdPlayerView.setVisibility(View.GONE);
        fourthPlayerView.setVisibility(View.GONE);
        playButtonView.setVisibility(View.GONE);
    }

    /**
     * Splits totalPixels evenly across the seats. A whole share that is odd is bumped by one and
     * records -1. A fractional share is rounded and records the share minus the width; for
     * example, 602 / 4 = 150.5 rounds to 151 with -0.5 left.
     */
    private PlayersContainerResults calculatePlayerContainerWidth(float totalPixels, int playersNumber) {
        float pixelsPerPlayer = totalPixels / playersNumber;
        int itemWidth = 0;
        float remainedPixels = 0;

        if (pixelsPerPlayer % 1.0 == 0) {
            // Whole width per player: keep it even
            itemWidth = (int) pixelsPerPlayer;
            if (itemWidth % 2 != 0) {
                itemWidth += 1;
                remainedPixels -= 1.0;
            }
        } else {
            itemWidth = Math.round(pixelsPerPlayer);
            remainedPixels += (pixelsPerPlayer - itemWidth);
        }

        return new PlayersContainerResults(itemWidth, remainedPixels);
    }

    private void showPlayButton(RelativeLayout view) {
        final TextView playButtonSuffix = view.findViewById(R.id.play_button_ladder_suffix);
        final Button playButton = view.findViewById(R.id.play_button);
        // The listener reads the field item only when tapped, so on a recycled row it joins
        // whichever table the row shows at that moment. Nothing is sent while there is no current
        // player.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (client.getDataProvider().getCurrentPlayer() != null) {
                    Log.d(getClass().getSimpleName(), "call joinTable from MainHallActivity, second item click");
                    client.getDataProvider().joinTable(getContext(), item.getTid(), SendMessageHelper.JoinMode.PLAY, false, null);
                }
            }
        });
        // Stops the button from taking focus, which in a list view would keep taps on the row from
        // reaching the list's item click handling.
        playButton.setFocusable(false);

        // Set on every call because the row may previously have shown a table of the other kind.
        if (this.item.isLadderGame()) {
            playButtonSuffix.setVisibility(VISIBLE);
        } else {
            playButtonSuffix.setVisibility(GONE);
        }
    }

    private void fillPlayerView(RelativeLayout view, final Player currentPlayer) {
        TextView currentPlayerTextView = null;
        ImageView currentPlayerRatingImageView = null;

        // Finds the cached name and rating views by the seat view's identity; a view other than
        // the four seats leaves both null.
        if (view == firstPlayerView) {
            currentPlayerTextView = firstPlayerTextView;
            currentPlayerRatingImageView = firstPlayerRatingImageView;

        } else if (view == secondPlayerView) {
            currentPlayerTextView = secondPlayerTextView;
            currentPlayerRatingImageView = secondPlayerRatingImageView;

        } else if (view == thirdPlayerView) {
            currentPlayerTextView = thirdPlayerTextView;
            currentPlayerRatingImageView = thirdPlayerRatingImageView;

        } else if (view == fourthPlayerView) {
            currentPlayerTextView = fourthPlayerTextView;
            currentPlayerRatingImageView = fourthPlayerRatingImageView;
        }

        // Each branch resets the name text, the left drawable and the rating image, because a
        // recycled seat still holds the previous player's values.
        if (currentPlayer != null) {
            currentPlayerTextView.setText(currentPlayer.getMoneyUsername());
            // The listener keeps this player, not the seat, so it opens the info screen with this
            // player's pid.
            currentPlayerTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ChatPlayerInfoActivity.class);
                    intent.putExtra("PLAYER_EXTRA", currentPlayer.getPid());
                    getContext().startActivity(intent);
                }
            });

            if (currentPlayer.isMoneyPlayer()) {
                currentPlayerTextView.setTextColor(Color.BLUE);
            } else {
                currentPlayerTextView.setTextColor(Color.BLACK);
            }

            currentPlayerRatingImageView.setImageDrawable(UserHelper.getRatingDrawableByRatingPoint(getContext(), currentPlayer.getRating()));

            Bitmap playerAvatar = currentPlayer.getAvatar(Player.AvatarSize.SMALL);

            if (playerAvatar == null) {
                currentPlayerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                currentPlayerTextView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), playerAvatar), null, null, null);
            }

        } else if (currentPlayer == null && this.item.getOpt().inviteOnly) {
            currentPlayerTextView.setText("-");
            currentPlayerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            currentPlayerRatingImageView.setImageDrawable(null);

        } else if (currentPlayer == null) {
            currentPlayerTextView.setText("");
            currentPlayerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            currentPlayerRatingImageView.setImageDrawable(null);
        }
    }
}
