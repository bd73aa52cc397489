package com.syvavex.base.game;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.utils.Sharing;
import com.zenberel.utils.DIPConvertor;

/**
 * The result dialog of a won free game, despite its name: title, text and buttons to share the
 * result, to get tickets and to close.
 */
public class ResultsActivity extends Dialog {

    private final String title;
    private final String message;
    private final Sharing.SharingObject sharingObject;

    public ResultsActivity(Context context, String title, String message, Sharing.SharingObject sharingObject) {
        super(context);
        this.title = title;
        this.message = message;
        this.sharingObject = sharingObject;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = DIPConvertor.dptopx(16);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        layout.addView(titleView);

        TextView messageView = new TextView(getContext());
        messageView.setText(message);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setPadding(0, padding, 0, padding);
        layout.addView(messageView);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(buttons, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Without a sharing object there is nothing to share.
        if (sharingObject != null) {
            addButton(buttons, "Share results", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sharing.shareGameResults(sharingObject);
                }
            });
        }
        // Tickets are offered only where paid play is available.
        if (Mode.getCurrentMode() == Mode.FULL) {
            addButton(buttons, "Get tickets", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    BaseGameActivity.buyTickets();
                }
            });
        }
        addButton(buttons, getContext().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(layout);
    }

    private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        parent.addView(button, params);
    }
}
