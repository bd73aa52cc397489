/*
 * Renders a ChatLineModel as one styled text: an optional coloured name followed by the message
 * with coded smileys turned into glyphs. format is static so MiniChatView can build whole chat
 * logs from it.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvavex.base.model.ChatLineModel;

/** One line of the chat list: the sender's name and the text, each in its own colour. */
public class ChatLineRow extends TextView {

    private ChatLineModel chatLine;

    public ChatLineRow(Context context) {
        super(context);
    }

    public ChatLineRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatLineModel getChatLine() {
        return chatLine;
    }

    public void setChatLine(ChatLineModel chatLine) {
        this.chatLine = chatLine;
        // Formatting happens at once, so the row shows exactly the line it holds.
        setText(format(chatLine));
    }

    /** The line as styled text; colour 0 means the default (black). */
    static CharSequence format(ChatLineModel line) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // A null line gives empty text, not an error.
        if (line == null) {
            return sb;
        }
        if (line.getName() != null) {
            sb.append(line.getName());
            // Set before the message is appended, so the span covers the name only.
            sb.setSpan(new ForegroundColorSpan(colorOf(line.getNameColor())), 0, sb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int start = sb.length();
        sb.append(Smiley.decorate(line.getText()));
        sb.setSpan(new ForegroundColorSpan(colorOf(line.getTextColor())), start, sb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    private static int colorOf(int color) {
        // Zero would be fully transparent, so it maps to opaque black; a real colour such as
        // 0xFF0000FF passes through unchanged.
        return color == 0 ? Color.BLACK : color;
    }
}
