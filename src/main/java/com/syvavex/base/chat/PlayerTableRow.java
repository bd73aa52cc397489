/*
 * A reusable row view that shows one Player or, for null, the "everyone" entry. setItem resets the
 * more-info icon and fills each child view. Rating, status and avatar views may be absent from a
 * layout and are null-checked; the name view is not.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Player;

/**
 * A row of a players list: avatar, name (blue for money players), rating and status, and a hidden
 * "more info" icon. A null item is the "everyone" row.
 */
public class PlayerTableRow extends LinearLayout {

    private Player item;
    private ImageView avatarView;
    private TextView nameView;
    private TextView ratingView;
    private TextView statusView;
    private View moreInfoIcon;

    public PlayerTableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up once after inflation and reused on each setItem.
        avatarView = findViewById(R.id.playerAvatar);
        nameView = findViewById(R.id.playerName);
        ratingView = findViewById(R.id.playerRating);
        statusView = findViewById(R.id.playerStatus);
        moreInfoIcon = findViewById(R.id.moreInfoIcon);
    }

    public Player getItem() {
        return item;
    }

    public void setItem(Player item) {
        this.item = item;
        // Reset on each bind, so an icon or click handler set for an earlier item does not carry
        // over; callers reach it through getMoreInfoIcon.
        if (moreInfoIcon != null) {
            moreInfoIcon.setVisibility(View.GONE);
            moreInfoIcon.setOnClickListener(null);
        }
        // The "everyone" row clears rating, status and avatar left from a previous player.
        if (item == null) {
            nameView.setText(R.string.char_everyone);
            nameView.setTextColor(0xFF000000);
            setText(ratingView, "");
            setText(statusView, "");
            if (avatarView != null) {
                avatarView.setImageBitmap(null);
            }
            return;
        }
        nameView.setText(item.getName());
        // ARGB colours: opaque blue for money players, opaque black otherwise.
        nameView.setTextColor(item.isMoneyPlayer() ? 0xFF0000FF : 0xFF000000);
        setText(ratingView, String.valueOf(item.getRating()));
        setText(statusView, item.getStatus());
        if (avatarView != null) {
            avatarView.setImageBitmap(item.getAvatar(Player.AvatarSize.SMALL));
        }
    }

    public View getMoreInfoIcon() {
        return moreInfoIcon;
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }
}
