/*
 * A text cell that holds a pager Challenge and shows a received-challenge line for it.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.syvavex.base.R;
import com.syvavex.base.authorization.activities.PagerActivity;

public class ChallengeCell extends AppCompatTextView {

    private PagerActivity.Challenge challenge;

    public ChallengeCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerActivity.Challenge getChallenge() {
        return challenge;
    }

    /**
     * The format string receives the game name first and the issuer name second; challenge must
     * not be null here.
     */
    public void setChallenge(PagerActivity.Challenge challenge) {
        this.challenge = challenge;
        setText(String.format(getContext().getString(R.string.pager_challenge_recieved), getContext().getString(R.string.game_name), challenge.getIssuerName()));
    }

}
