/*
 * Builds the tile-style picker dialog for a list preference. It shows one row for each
 * Mahjong.TileStyle, and each row holds a preview hand drawn in that style plus a radio button.
 * The value stored under "tile_set" decides which radio starts checked. A click on the preview,
 * the radio or the row writes that style's string straight to the default shared preferences and
 * closes the dialog.
 */
package com.zalrilin.redmahjonggc.mainhall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zalrilin.redmahjonggc.Mahjong;
import com.zalrilin.redmahjonggc.R;
import com.zalrilin.redmahjonggc.view.HandView;
import com.zenberel.utils.DIPConvertor;

import java.util.Locale;

public class TileStyleListPreference extends ListPreference {

    /**
     * Tile codes for the preview, as two rows of three. The same array is handed to every row's
     * HandView, so all styles show identical tiles.
     */
    private final String[][] hand = {{"C2", "B2", "D2"}, {"A1", "W1", "F3"}};

    public TileStyleListPreference(Context context) {
        super(context);
    }

    public TileStyleListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The super method isn't called, so the builder gets this custom view instead of the
        // standard single-choice list.
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.game_settings_dialog_tile_style, null);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to the default style's string when nothing has been stored yet.
        final String bestStyle = prefs.getString("tile_set", MahjongPreferencesActivity.getDefaultTileStyle().val);

        for (Mahjong.TileStyle tileStyle : Mahjong.TileStyle.values()) {
            final String currentTileStyleString = tileStyle.val;
            final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.tile_style_item, scrollView, false);
            // The enum constant is found by upper-casing the style string, so each
            // Mahjong.TileStyle value must equal a HandView.TileStyle name or valueOf throws
            // IllegalArgumentException; Locale.ENGLISH keeps the casing independent of the device
            // language.
            final HandView.TileStyle currentTileStyle = HandView.TileStyle.valueOf(currentTileStyleString.toUpperCase(Locale.ENGLISH));
            final HandView handViewPreview = view.findViewById(R.id.hand);
            handViewPreview.setTileStyle(currentTileStyle);
            handViewPreview.setHand(hand);
            handViewPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These three listeners do the same thing, so a tap anywhere in the row
                    // selects the style; the value goes to preferences directly rather than
                    // through the preference's own value.
                    prefs.edit().putString("tile_set", currentTileStyleString).apply();
                    getDialog().dismiss();
                }
            });
            RadioButton radioButton = view.findViewById(R.id.radio_button);
            // At most the matching row is checked; if the stored string matches no style, every
            // radio stays unchecked.
            if (bestStyle.equals(currentTileStyleString)) {
                radioButton.setChecked(true);
            }
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putString("tile_set", currentTileStyleString).apply();
                    getDialog().dismiss();
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putString("tile_set", currentTileStyleString).apply();
                    getDialog().dismiss();
                }
            });
            ((LinearLayout) scrollView.findViewById(R.id.container_tile_style)).addView(view);

            // A 1dp gray divider follows every row, including the last one.
            View dividerView = new View(getContext());
            dividerView.setBackgroundColor(getContext().getResources().getColor(R.color.gray));
            dividerView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(1)));
            ((LinearLayout) scrollView.findViewById(R.id.container_tile_style)).addView(dividerView);
        }

        builder.setView(scrollView);
        // Removing the positive button leaves tapping a row as the only way to choose.
        builder.setPositiveButton(null, null);
    }
}
