/*
 * A preferences screen that adds key names for the tile set and floating chat settings and picks a
 * default tile style by language. getDefaultTileStyle reads the app's locale string resource and
 * returns CLASSIC for "ja" and "zh-CN", and CLASSIC_HINT otherwise.
 */
package com.zalrilin.redmahjonggc.mainhall;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalrilin.redmahjonggc.Mahjong;
import com.zalrilin.redmahjonggc.MahjongApplication;
import com.zalrilin.redmahjonggc.R;
import com.syvavex.base.mainhall.setting.PreferencesActivity;

public class MahjongPreferencesActivity extends PreferencesActivity {
    public static final String KEY_TILE_SET = "tile_set";
    public static final String KEY_FLOAT_CHAT_MESSAGES = "disallowFloatingChatMessagesPref";

    public static final Mahjong.TileStyle DEFAULT_TILE_STYLE = Mahjong.TileStyle.CLASSIC_HINT;
    public static final Mahjong.TileStyle DEFAULT_TILE_STYLE_ASIA = Mahjong.TileStyle.CLASSIC;

    public MahjongPreferencesActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public static Mahjong.TileStyle getDefaultTileStyle() {
        // For example, "zh-CN" gives CLASSIC, while "zh-TW" or an empty value gives CLASSIC_HINT;
        // the comparison is exact and case-sensitive.
        String language = MahjongApplication.getInstance().getString(R.string.locale);
        if (!TextUtils.isEmpty(language) && 
            (language.equals("ja") || language.equals("zh-CN"))) {
            return DEFAULT_TILE_STYLE_ASIA;
        }
        return DEFAULT_TILE_STYLE;
    }
}
