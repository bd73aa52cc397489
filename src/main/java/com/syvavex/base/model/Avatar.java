/*
 * Draws avatar tiles on demand: a square filled with a hue chosen by id, labelled in white with
 * the id, or "B" for the bot. Each tile is cached by size and id, so later calls return the same
 * Bitmap. Predefined ids outside 1..31 yield null. downloadImage instead asks the TCP client's
 * current player for its big avatar.
 */
package com.syvavex.base.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.data.network.TCPClient;
import com.zenberel.utils.DIPConvertor;

import java.util.HashMap;
import java.util.Map;

/**
 * The predefined avatars (ids 1..31) and the bot avatar, drawn once per size as plain coloured
 * tiles, each id with its own colour.
 */
public class Avatar {

    public static final int PREDEFINED_COUNT = 31;
    private static final int BOT_AVATAR = 0;

    private static final Map<String, Bitmap> cache = new HashMap<>();

    /** Draws the predefined avatars ahead of the screens that show them. */
    public static void initAvatars(Context context) {
        for (Player.AvatarSize size : Player.AvatarSize.values()) {
            for (int id = 1; id <= PREDEFINED_COUNT; id++) {
                // The results are discarded; these calls only fill the cache.
                getAvatar(size, id);
            }
        }
    }

    public static synchronized Bitmap getAvatar(Player.AvatarSize size, int avatarId) {
        // Id 0 is the bot tile, so this range check makes it reachable only through getBotAvatar.
        if (avatarId < 1 || avatarId > PREDEFINED_COUNT) {
            return null;
        }
        return tile(size, avatarId);
    }

    public static synchronized Bitmap getBotAvatar(int avatarId) {
        // Every call returns the same cached medium grey tile.
        return tile(Player.AvatarSize.MEDIUM, BOT_AVATAR);
    }

    public static void setAvatar(Player.AvatarSize size, ImageView view, int avatarId) {
        if (view != null) {
            view.setImageBitmap(getAvatar(size, avatarId));
        }
    }

    /** The current user's own (uploaded) avatar as received from the server, or null. */
    public static Bitmap downloadImage() {
        TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();
        Player player = client == null ? null : client.getDataProvider().getCurrentPlayer();
        if (player == null || !player.isHaveAvatar(Player.AvatarSize.BIG)) {
            return null;
        }
        return player.getAvatar(Player.AvatarSize.BIG);
    }

    private static Bitmap tile(Player.AvatarSize size, int id) {
        // The key combines size and id so that each pair is drawn only once.
        String key = size + "_" + id;
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            // Sides are 32 dp for small, 48 dp for medium and 96 dp for any other size.
            int side = DIPConvertor.dptopx(size == Player.AvatarSize.SMALL ? 32 : size == Player.AvatarSize.MEDIUM ? 48 : 96);
            bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Hues are spread evenly around the colour wheel: id 1 gets 0°, id 2 about 11.6° and
            // id 31 about 348.4°.
            int color = id == BOT_AVATAR ? Color.GRAY
                    : Color.HSVToColor(new float[]{(id - 1) * 360f / PREDEFINED_COUNT, 0.6f, 0.85f});
            canvas.drawColor(color);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(side / 2f);
            // With the text half the side high, a baseline at 0.68 of the side roughly centres the
            // label vertically.
            canvas.drawText(id == BOT_AVATAR ? "B" : String.valueOf(id), side / 2f, side * 0.68f, paint);
            cache.put(key, bitmap);
        }
        return bitmap;
    }
}
