/*
 * Read-only chat that rebuilds its text only when the data source or its message list version
 * changes. A self-rescheduling Runnable polls once a second while the view is attached to a
 * window. When no source was set, it falls back on the current table from the TCP client.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.model.ChatDataSource;
import com.syvavex.base.model.ChatLineModel;

import java.util.List;

/**
 * A small read-only chat: the last lines of its data source, refreshed every second while shown.
 * Without a data source it shows the chat of the table the user is at.
 */
public class MiniChatView extends ScrollView {

    private static final int MAX_LINES = 50;
    private static final long REFRESH_MS = 1000;

    private final TextView textView;
    private ChatDataSource dataSource;
    private ChatDataSource shownSource;
    /**
     * -1 ensures the first update renders whatever version the source reports.
     */
    private int shownVersion = -1;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            update();
            // Reposts itself, so the loop runs until onDetachedFromWindow removes it.
            postDelayed(this, REFRESH_MS);
        }
    };

    public MiniChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDataSource(ChatDataSource dataSource) {
        this.dataSource = dataSource;
        update();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(refresh);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }

    private ChatDataSource currentSource() {
        if (dataSource != null) {
            return dataSource;
        }
        TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();
        // Yields null when there is no client or the user sits at no table; update then leaves the
        // old text.
        return client == null ? null : client.getDataProvider().getMyTable();
    }

    private void update() {
        ChatDataSource source = currentSource();
        if (source == null) {
            return;
        }
        // Skips rebuilding when the same source reports the same version.
        if (source == shownSource && source.getMessagesListVersion() == shownVersion) {
            return;
        }
        shownSource = source;
        shownVersion = source.getMessagesListVersion();
        List<ChatLineModel> messages = source.getMessages();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Only the last MAX_LINES are shown; with 120 messages the loop starts at index 70.
        for (int i = Math.max(0, messages.size() - MAX_LINES); i < messages.size(); i++) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(ChatLineRow.format(messages.get(i)));
        }
        textView.setText(sb);
        // Posted, so scrolling happens after the new text has been laid out and the bottom is
        // really reached.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(FOCUS_DOWN);
            }
        });
    }
}
