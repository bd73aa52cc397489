/*
 * A list row that shows one pager message with a title, a local timestamp and an HTML body. Its
 * child views are looked up once inflation finishes, so setMessage only works on a cell inflated
 * from a layout that contains the titleView, timeView and textView ids.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.authorization.activities.PagerActivity;
import com.syvavex.base.httpserver.HTTPClient;

public class PagerMessageCell extends LinearLayout {

    private PagerActivity.PagerMessage message;

    private TextView titleView;
    private TextView timeView;
    private TextView textView;


    public PagerMessageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Children exist only after inflation completes, so the lookups happen here rather than in the
     * constructor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.titleView);
        timeView = findViewById(R.id.timeView);
        textView = findViewById(R.id.textView);
    }

    public PagerActivity.PagerMessage getMessage() {
        return message;
    }

    public void setMessage(PagerActivity.PagerMessage message) {
        this.message = message;
        // The title names the signed-in user taken from HTTPClient, not anything carried by the
        // message.
        String userName = HTTPClient.getInstance().currentUserInfo.userName;
        titleView.setText(String.format(getContext().getString(R.string.pager_admin_message_title), userName));
        timeView.setText(message.formatTimestamp());
        // LinkMovementMethod lets links in the HTML body respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(message.getText()));
    }

}
