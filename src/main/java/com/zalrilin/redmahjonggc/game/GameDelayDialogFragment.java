package com.zalrilin.redmahjonggc.game;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zalrilin.redmahjonggc.R;

/**
 * Notice shown while no move has come from the server for longer than expected; GameActivity
 * dismisses it when moves arrive again or the game ends.
 */
public class GameDelayDialogFragment extends DialogFragment {

    /**
     * Carries no arguments, so the fragment is rebuilt the same after re-creation.
     */
    public static GameDelayDialogFragment newInstance() {
        return new GameDelayDialogFragment();
    }

    public GameDelayDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog is null when the fragment is used as a plain embedded view.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Transparent window background, so only the layout's own drawing shows.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Must run before the content view is set.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.game_dialog_delay, container);
    }
}
