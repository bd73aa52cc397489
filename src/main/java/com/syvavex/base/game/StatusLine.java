/*
 * Shows a game status message as a text line plus an optional action button, and relays button
 * taps to a click listener. displayMessage asks ButtonType.buttonTypeForMessage whether the
 * message carries a button: if so the button shows that type's text and the line shows the rest of
 * the message, otherwise the button is hidden. While attached to a window the view subscribes to
 * its BaseGameState for message changes; isListeningToState makes subscribing and unsubscribing
 * idempotent. One earlier message is kept so it can be shown again.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.OnStatusMessageChangedListener;

public class StatusLine extends RelativeLayout implements OnStatusMessageChangedListener {
    public static final float DEFAULT_TEXT_SIZE = 14f;
    public static final float SMALL_TEXT_SIZE = 11f;

    private TextView mainLine;
    private Button button;

    private CharSequence previousMessage;
    private CharSequence message;
    private ButtonType buttonType;

    private BaseGameState state;

    private boolean isListeningToState;

    public StatusLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainLine = findViewById(R.id.mainLine);
        button = findViewById(R.id.button);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // buttonType is set by displayMessage and is null when the current message carries
                // no button.
                if (buttonType == null) {
                    return;
                }

                // With no listener set, taps are ignored; each ButtonType case maps to the
                // listener method of the same name.
                if (onStatusLineButtonClickListener != null) {
                    switch (buttonType) {
                        case CONTINUE: {
                            onStatusLineButtonClickListener.onContinueClicked();
                            break;
                        }
                        case NEWGAME: {
                            onStatusLineButtonClickListener.onNewGameClicked();
                            break;
                        }
                        case START: {
                            onStatusLineButtonClickListener.onStartClicked();
                            break;
                        }
                        case UNDO: {
                            onStatusLineButtonClickListener.onUndoClicked();
                            break;
                        }
                        case SHOW: {
                            onStatusLineButtonClickListener.onShowClicked();
                            break;
                        }
                        case CONFIRM: {
                            onStatusLineButtonClickListener.onConfirmClicked();
                            break;
                        }
                        case SCORE: {
                            onStatusLineButtonClickListener.onScoreClicked();
                            break;
                        }
                        case PASS: {
                            onStatusLineButtonClickListener.onPassClicked();
                            break;
                        }
                        case INVITE: {
                            onStatusLineButtonClickListener.onInviteClicked();
                            break;
                        }
                        case CANCEL: {
                            onStatusLineButtonClickListener.onCancelClicked();
                            break;
                        }
                        case KNOCK: {
                            onStatusLineButtonClickListener.onKnockClicked();
                            break;
                        }
                    }
                }
            }
        });

        // A message set before inflation finished was only recorded, because displayMessage skips
        // the views while mainLine is null, so it is replayed here. The layout editor preview
        // skips this.
        if (!isInEditMode()) {
            displayMessage(message);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startListening();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopListening();
    }

    public BaseGameState getState() {
        return state;
    }

    public void displayMessage(int resId) {
        displayMessage(getContext().getString(resId));
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    /**
     * Only one step back is possible: displayMessage makes the current message the new
     * previousMessage, which is then cleared. For example, after showing "A" then "B", a call
     * shows "A" and a second call does nothing.
     */
    public void restorePreviousMessage() {
        if (!TextUtils.isEmpty(previousMessage)) {
            displayMessage(previousMessage);
            previousMessage = null;
        }
    }

    /**
     * previousMessage and message are updated even before inflation, so onFinishInflate can show
     * the latest one. An empty or null message clears the text and hides the button.
     */
    public void displayMessage(CharSequence message) {
        previousMessage = this.message;
        this.message = message;

        if (mainLine != null) {
            if (TextUtils.isEmpty(message)) {
                mainLine.setText("");
                button.setVisibility(GONE);
            } else {
                buttonType = ButtonType.buttonTypeForMessage(message);
                if (buttonType != null) {
                    button.setVisibility(VISIBLE);
                    button.setText(buttonType.text);

                    // The button carries the action, so the line shows only the text left after
                    // removing the button's part.
                    mainLine.setText(buttonType.messageWithoutButton(message));
                } else {
                    mainLine.setText(message);
                    button.setVisibility(GONE);
                }
            }
        }

    }

    /**
     * Unsubscribing before replacing the field makes the removal hit the old state, not the new
     * one. The state must be non-null, since its message is read at once. The view subscribes
     * immediately, whether or not it is attached.
     */
    public void setState(BaseGameState state) {
        stopListening();

        this.state = state;
        displayMessage(state.getStatusMessage());

        startListening();
    }

    /**
     * The flag is set even when no state is assigned yet, so a later setState unsubscribes nothing
     * and then subscribes to the new state.
     */
    private void startListening() {
        if (isListeningToState) {
            return;
        }
        isListeningToState = true;
        if (state != null) {
            state.addOnStatusMessageChangedListener(this);
        }
    }

    private void stopListening() {
        if (!isListeningToState) {
            return;
        }
        isListeningToState = false;
        if (state != null) {
            state.removeOnStatusMessageChangedListener(this);
        }
    }

    /**
     * Requires inflation to have finished, since mainLine and button are looked up in
     * onFinishInflate.
     */
    public void setTextColor(int color) {
        mainLine.setTextColor(color);
        button.setTextColor(color);
    }

    public float getTextSize() {
        return mainLine.getTextSize();
    }

    /**
     * The size is taken in dip units for both the line and the button.
     */
    public void setTextSize(float size) {
        mainLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  size);
    }

    @Override
    public void onStatusMessageChanged(String message, float textSize) {
        setTextSize(textSize);
        displayMessage(message);
    }


    /**
     * Receives one callback per button type handled in the click switch.
     */
    public interface OnStatusLineButtonClickListener {
        void onStartClicked();

        void onNewGameClicked();

        void onContinueClicked();

        void onUndoClicked();

        void onShowClicked();

        void onConfirmClicked();

        void onPassClicked();

        void onScoreClicked();

        void onInviteClicked();

        void onCancelClicked();

        void onKnockClicked();
    }

    /**
     * Every method is empty, so a subclass overrides only the buttons it handles.
     */
    public static class OnStatusLineClickDefaultListener implements OnStatusLineButtonClickListener {
        @Override
        public void onStartClicked() {
        }

        @Override
        public void onNewGameClicked() {
        }

        @Override
        public void onContinueClicked() {
        }

        @Override
        public void onUndoClicked() {
        }

        @Override
        public void onShowClicked() {
        }

        @Override
        public void onConfirmClicked() {
        }

        @Override
        public void onPassClicked() {
        }

        @Override
        public void onScoreClicked() {
        }

        @Override
        public void onInviteClicked() {
        }

        @Override
        public void onCancelClicked() {
        }

        @Override
        public void onKnockClicked() {
        }
    }

    protected OnStatusLineButtonClickListener onStatusLineButtonClickListener;

    public OnStatusLineButtonClickListener getOnStatusLineButtonClickListener() {
        return onStatusLineButtonClickListener;
    }

    public void setOnStatusLineButtonClickListener(OnStatusLineButtonClickListener onStatusLineButtonClickListener) {
        this.onStatusLineButtonClickListener = onStatusLineButtonClickListener;
    }


}
