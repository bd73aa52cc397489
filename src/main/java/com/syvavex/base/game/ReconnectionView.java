package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.game.model.ReconnectionTimer;

/**
 * Overlay shown while an opponent is disconnected (R.id.reconnectionDialog). Below the disclaimer
 * (R.id.disclaimer, filled in by the game screen) it shows the reconnection countdown; once
 * the server has enabled the choice and the time is up, the player may wait again, claim the win
 * or abort the game.
 */
public class ReconnectionView extends LinearLayout implements OnGameStateChangedListener,
        ReconnectionTimer.OnTimerTickListener {

    private BaseGameState state;
    private ReconnectionTimer timer;

    private TextView countdown;
    private LinearLayout buttons;

    public ReconnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * The countdown and the choice go below the disclaimer the layout holds.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        countdown = new TextView(getContext());
        countdown.setGravity(Gravity.CENTER);
        addView(countdown, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        buttons = new LinearLayout(getContext());
        buttons.setOrientation(HORIZONTAL);
        addView(buttons, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addButton("Wait", new OnClickListener() {
            @Override
            public void onClick(View v) {
                timer.waitAgain();
                refresh();
            }
        });
        addButton("Claim win", new OnClickListener() {
            @Override
            public void onClick(View v) {
                timer.takeWin();
                refresh();
            }
        });
        addButton("Abort", new OnClickListener() {
            @Override
            public void onClick(View v) {
                timer.abortGame();
                refresh();
            }
        });
        buttons.setVisibility(GONE);
    }

    private void addButton(String text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        buttons.addView(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Follows the given state from now on; a reconnection already under way is shown at once.
     */
    public void setState(BaseGameState state) {
        if (this.state != null) {
            this.state.removeOnGameStateChangedListener(this);
        }
        this.state = state;
        state.addOnGameStateChangedListener(this);
        attachTimer();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (state != null) {
            state.removeOnGameStateChangedListener(this);
            state.addOnGameStateChangedListener(this);
            attachTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (state != null) {
            state.removeOnGameStateChangedListener(this);
        }
        if (timer != null) {
            timer.removeOnTimerTickListener(this);
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    private void attachTimer() {
        ReconnectionTimer current = state.getReconnectionTimer();
        if (current != timer) {
            if (timer != null) {
                timer.removeOnTimerTickListener(this);
            }
            timer = current;
            if (timer != null) {
                timer.addOnTimerTickListener(this);
            }
        }
        setVisibility(timer != null ? VISIBLE : GONE);
        refresh();
    }

    private void refresh() {
        if (timer == null || countdown == null) {
            return;
        }
        int seconds = timer.getSecondsRemaining();
        countdown.setText(seconds > 0 ? "Waiting for reconnection: " + seconds + " s" : "Reconnection time is over.");
        // The choice is offered once the server enabled it and the time is up; a command already
        // sent hides it until the server answers.
        boolean canChoose = timer.isReady() && seconds <= 0 && !timer.isCommandSent();
        buttons.setVisibility(canChoose ? VISIBLE : GONE);
    }

    @Override
    public void onTimerTick() {
        refresh();
    }

    @Override
    public void onTimerReady() {
        refresh();
    }

    @Override
    public void onOpponentLostConnection() {
        attachTimer();
    }

    @Override
    public void onOpponentReconnected() {
        attachTimer();
    }

    @Override
    public void onTurnChanged(Color color) {
    }

    @Override
    public void onGameStarted() {
    }

    @Override
    public void onGameFinished() {
    }

    @Override
    public void onRoundStarted() {
    }

    @Override
    public void onRoundFinished() {
    }

    @Override
    public void onScoreChanged() {
    }

    @Override
    public void onPhaseChanged() {
    }

    @Override
    public void onReject() {
    }

    @Override
    public void onConnectionProblemsStart() {
    }

    @Override
    public void onConnectionProblemsEnd() {
    }
}
