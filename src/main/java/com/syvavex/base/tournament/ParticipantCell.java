package com.syvavex.base.tournament;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.syvavex.base.model.Tournament;

/**
 * One row of a tournament's participant list (the root of R.layout.tournament_participant_cell).
 */
public class ParticipantCell extends AppCompatTextView {

    public ParticipantCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the name is shown. A null participant throws NullPointerException.
     */
    public void setParticipant(Tournament.Participant participant) {
        setText(participant.name);
    }
}
