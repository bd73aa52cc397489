package com.syvavex.base.tournament;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.syvavex.base.model.Tournament;

import java.util.Locale;

/**
 * One line announcing a tournament and the time left until it starts (the main hall's
 * R.id.tournamentBanner); refreshTime() is called every second to count down.
 */
public class TournamentCell extends AppCompatTextView {

    private Tournament tournament;

    public TournamentCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Tournament getTournament() {
        return tournament;
    }

    /**
     * Null clears the line.
     */
    public void setTournament(Tournament tournament) {
        this.tournament = tournament;
        refreshTime();
    }

    /**
     * For example "Sunday Cup starts in 4:05"; a started tournament shows 0:00. An hour or more
     * ahead (the tournaments list) it names the start time instead.
     */
    public void refreshTime() {
        if (tournament == null) {
            setText("");
            return;
        }
        // Clamped so a started tournament shows 0:00 rather than a negative count.
        int seconds = Math.max(0, tournament.getSecondsUntilStart());
        // Under an hour the text is minutes and seconds, e.g. 245 seconds gives "4:05". From 3600
        // seconds on, the start time text is shown instead.
        if (seconds >= 3600) {
            setText(String.format(Locale.US, "%s starts at %s", tournament.getName(), tournament.getStartTime()));
            return;
        }
        setText(String.format(Locale.US, "%s starts in %d:%02d", tournament.getName(), seconds / 60, seconds % 60));
    }
}
