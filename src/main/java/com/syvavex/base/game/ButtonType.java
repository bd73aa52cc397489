/*
 * Maps the button words embedded in server messages to localized button captions. Each constant
 * compiles a regex that finds its word after at least one other character. The first constant in
 * declaration order whose pattern matches decides the type.
 */
package com.syvavex.base.game;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum ButtonType {
    UNDO("UNDO", R.string.BTN_UNDO), START("START", R.string.BTN_START), NEWGAME("NEW GAME", R.string.BTN_NEWGAME),
    CONTINUE("CONTINUE", R.string.BTN_CONTINUE), SHOW("SELECT", R.string.BTN_SELECT), CONFIRM("CONFIRM", R.string.BTN_CONFIRM),
    SCORE("SCORE", R.string.BTN_SCORE), PASS("PASS", R.string.BTN_PASS), KNOCK("KNOCK", R.string.BTN_KNOCK),
    CANCEL("CANCEL", R.string.BTN_CANCEL), INVITE("INVITE", R.string.BTN_INVITE);

    public final String name;
    public final Pattern p;
    public final String text;


    ButtonType(String name, int text)
    {
        this.name = name;
        // Greedy (.+) needs at least one character before the word. For example, in "Press UNDO
        // now" group 1 is "Press " and group 2 is " now".
        this.p = Pattern.compile("(.+)" + name + "(.*)");
        // The caption is resolved once, when the enum is initialized, so it follows the locale
        // active at that time.
        this.text = BaseApplication.getInstance().getString(text);
    }
    
    public static ButtonType buttonTypeForMessage(CharSequence str) {
        for(int i=0;i<values().length;++i)
            if (values()[i].p.matcher(str).find())
                return values()[i];
        return null;
    }
    
    public CharSequence messageWithoutButton(CharSequence str) {
        Matcher m = p.matcher(str);
        if (!m.find())
            return str;
        // Removes the word and keeps both sides, so "Press UNDO now" becomes "Press  now". Text
        // with no match is returned as it is.
        return m.group(1) + m.group(2);
    }
}
