/*
 * Draws one or more combinations of Mahjong tiles by cutting each tile out of a single tile-sheet
 * bitmap. The sheet is chosen by the tile style, which comes from XML attributes or the setter.
 * `setHand` or `setTileSet` stores the string codes and cuts a bitmap per code into `parsedHand`.
 * `onMeasure` then counts rows with the same wrapping rule that `onDraw` uses to place tiles left
 * to right, wrapping to new rows. The style and hand survive recreation through `SavedState`, and
 * restoring reloads the sheet before re-cutting tiles.
 */
package com.zalrilin.redmahjonggc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.zalrilin.redmahjonggc.R;
import com.zenberel.utils.DIPConvertor;

import java.util.HashMap;

/**
 * <p>
 * It's custom view which displays hand of tiles. It can be used as view or
 * inside a dialog.
 * </p>
 * Use this in layout xml as &lt;HandView .../&gt; with setting tileStyle
 * attribute, or as programmatically created view.
 * <p>
 * Updating the set of tiles displayed in view is possible by {@link #setHand(String[][])}
 * for multiple {@code String} presented tiles sets or {@link #setTileSet(String[])} for one
 * set.
 * <p>
 * Important:
 * Passed tiles representation should be implemented in
 * {@link #parseAndSaveHand(String[][])} method.
 * </p>
 * <strong>Note:</strong> {@linkplain #setDialog(boolean)} method is used
 * to use this view in Dialogs.
 */
public class HandView extends View {

    private static final int TILE_WIDTH_DP = 50;
    private static final int TILE_HEIGHT_DP = 65;
    /**
     * Pixel sizes are computed once when the class loads; every sheet offset and every layout step
     * is derived from them.
     */
    private static final int TILE_WIDTH = DIPConvertor.dptopx(TILE_WIDTH_DP);
    private static final int TILE_HEIGHT = DIPConvertor.dptopx(TILE_HEIGHT_DP);
    private static final int TILE_PADDING_SIZE = DIPConvertor.dptopx(2);
    private static final int COMBO_PADDING_SIZE = DIPConvertor.dptopx(24);
    /**
     * Top-left pixel position of each tile inside the tile sheet, keyed by the
     * tile's text code.
     */
    public static HashMap<String, TileStartPosition> textImageTileBinds = new HashMap<>();

    static {
        // Tiles set initialization.
        textImageTileBinds.put("D1", new TileStartPosition(TILE_WIDTH * 5, TILE_HEIGHT * 1));
        // Each entry is a grid cell: the column times the tile width and the row times the tile
        // height. For example, D5 starts at column 6, row 0, which is (6 * TILE_WIDTH, 0).
        textImageTileBinds.put("D2", new TileStartPosition(TILE_WIDTH * 5, TILE_HEIGHT * 2));
        textImageTileBinds.put("D3", new TileStartPosition(TILE_WIDTH * 5, TILE_HEIGHT * 3));
        textImageTileBinds.put("D4", new TileStartPosition(TILE_WIDTH * 5, TILE_HEIGHT * 4));
        textImageTileBinds.put("D5", new TileStartPosition(TILE_WIDTH * 6, TILE_HEIGHT * 0));
        textImageTileBinds.put("D6", new TileStartPosition(TILE_WIDTH * 6, TILE_HEIGHT * 1));
        textImageTileBinds.put("D7", new TileStartPosition(TILE_WIDTH * 6, TILE_HEIGHT * 2));
        textImageTileBinds.put("D8", new TileStartPosition(TILE_WIDTH * 6, TILE_HEIGHT * 3));
        textImageTileBinds.put("D9", new TileStartPosition(TILE_WIDTH * 6, TILE_HEIGHT * 4));
        textImageTileBinds.put("B1", new TileStartPosition(TILE_WIDTH * 3, TILE_HEIGHT * 2));
        textImageTileBinds.put("B2", new TileStartPosition(TILE_WIDTH * 3, TILE_HEIGHT * 3));
        textImageTileBinds.put("B3", new TileStartPosition(TILE_WIDTH * 3, TILE_HEIGHT * 4));
        textImageTileBinds.put("B4", new TileStartPosition(TILE_WIDTH * 4, TILE_HEIGHT * 0));
        textImageTileBinds.put("B5", new TileStartPosition(TILE_WIDTH * 4, TILE_HEIGHT * 1));
        textImageTileBinds.put("B6", new TileStartPosition(TILE_WIDTH * 4, TILE_HEIGHT * 2));
        textImageTileBinds.put("B7", new TileStartPosition(TILE_WIDTH * 4, TILE_HEIGHT * 3));
        textImageTileBinds.put("B8", new TileStartPosition(TILE_WIDTH * 4, TILE_HEIGHT * 4));
        textImageTileBinds.put("B9", new TileStartPosition(TILE_WIDTH * 5, TILE_HEIGHT * 0));
        textImageTileBinds.put("C1", new TileStartPosition(TILE_WIDTH * 1, TILE_HEIGHT * 3));
        textImageTileBinds.put("C2", new TileStartPosition(TILE_WIDTH * 1, TILE_HEIGHT * 4));
        textImageTileBinds.put("C3", new TileStartPosition(TILE_WIDTH * 2, TILE_HEIGHT * 0));
        textImageTileBinds.put("C4", new TileStartPosition(TILE_WIDTH * 2, TILE_HEIGHT * 1));
        textImageTileBinds.put("C5", new TileStartPosition(TILE_WIDTH * 2, TILE_HEIGHT * 2));
        textImageTileBinds.put("C6", new TileStartPosition(TILE_WIDTH * 2, TILE_HEIGHT * 3));
        textImageTileBinds.put("C7", new TileStartPosition(TILE_WIDTH * 2, TILE_HEIGHT * 4));
        textImageTileBinds.put("C8", new TileStartPosition(TILE_WIDTH * 3, TILE_HEIGHT * 0));
        textImageTileBinds.put("C9", new TileStartPosition(TILE_WIDTH * 3, TILE_HEIGHT * 1));
        textImageTileBinds.put("W1", new TileStartPosition(TILE_WIDTH * 7, TILE_HEIGHT * 0));
        textImageTileBinds.put("W2", new TileStartPosition(TILE_WIDTH * 7, TILE_HEIGHT * 1));
        textImageTileBinds.put("W3", new TileStartPosition(TILE_WIDTH * 7, TILE_HEIGHT * 2));
        textImageTileBinds.put("W4", new TileStartPosition(TILE_WIDTH * 7, TILE_HEIGHT * 3));
        textImageTileBinds.put("A1", new TileStartPosition(TILE_WIDTH * 8, TILE_HEIGHT * 0));
        textImageTileBinds.put("A2", new TileStartPosition(TILE_WIDTH * 8, TILE_HEIGHT * 1));
        textImageTileBinds.put("A3", new TileStartPosition(TILE_WIDTH * 8, TILE_HEIGHT * 2));
        textImageTileBinds.put("S1", new TileStartPosition(TILE_WIDTH * 0, TILE_HEIGHT * 4));
        textImageTileBinds.put("S2", new TileStartPosition(TILE_WIDTH * 1, TILE_HEIGHT * 0));
        textImageTileBinds.put("S3", new TileStartPosition(TILE_WIDTH * 1, TILE_HEIGHT * 1));
        textImageTileBinds.put("S4", new TileStartPosition(TILE_WIDTH * 1, TILE_HEIGHT * 2));
        textImageTileBinds.put("F3", new TileStartPosition(TILE_WIDTH * 0, TILE_HEIGHT * 0));
        textImageTileBinds.put("F4", new TileStartPosition(TILE_WIDTH * 0, TILE_HEIGHT * 1));
        textImageTileBinds.put("F1", new TileStartPosition(TILE_WIDTH * 0, TILE_HEIGHT * 2));
        textImageTileBinds.put("F2", new TileStartPosition(TILE_WIDTH * 0, TILE_HEIGHT * 3));
        textImageTileBinds.put("J1", new TileStartPosition(TILE_WIDTH * 7, TILE_HEIGHT * 4));
    }

    /**
     * Holds the ordinal of `TileStyle`; 0, 1 and 2 select set1, set2 and set3 in
     * `loadOriginalBitmap`.
     */
    private int tileStyle = 0;
    /**
     * Tile sheet of the current tile style.
     */
    private Bitmap originalBitmap;
    /**
     * Bitmaps of single tiles cut out of the original one.
     */
    private HashMap<String, Bitmap> parsedHand = new HashMap<>();
    /**
     * Outer array is the list of combinations and the inner arrays are tile codes; null
     * combinations and null codes are skipped when measuring and drawing.
     */
    private String[][] mHand;
    private Paint paint;
    /**
     * When true, `onMeasure` does not cap the width at the size the parent offers.
     */
    private boolean isDialog = false;

    /**
     * A view built in code keeps style 0 until `setTileStyle` is called.
     */
    public HandView(Context context) {
        super(context);
        init();
        loadOriginalBitmap();
    }

    public HandView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        parseAttrs(context, attrs, defStyle);
        loadOriginalBitmap();
    }

    public HandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        parseAttrs(context, attrs, 0);
        loadOriginalBitmap();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private void parseAttrs(Context context, AttributeSet attrs, int defStyle) {
        // Reads the first `HandView` attribute as the style, defaulting to 0. The `TypedArray` is
        // recycled in `finally` even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HandView, defStyle, 0);
        try {
            tileStyle = a.getInteger(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Loads original bitmap from resources directory by id from style.
     */
    private void loadOriginalBitmap() {
        // A value outside 0 to 2 leaves `originalBitmap` as it was, which is null if no sheet was
        // ever loaded.
        switch (tileStyle) {
            case 0:
                originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.set1);
                break;
            case 1:
                originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.set2);
                break;
            case 2:
                originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.set3);
                break;
        }
    }


    public TileStyle getTileStyle() {
        // Relies on enum order matching the stored ordinal, so the enum constants must stay in the
        // same order as the switch cases.
        return TileStyle.values()[tileStyle];
    }

    public void setTileStyle(TileStyle tileStyle) {
        if (tileStyle != null) {
            this.tileStyle = tileStyle.ordinal();
            loadOriginalBitmap();
            // Tiles are re-cut from the new sheet; entries in `parsedHand` are replaced by key.
            if (mHand != null) {
                parseAndSaveHand(mHand);
            }
            // Both calls are needed: `invalidate` redraws with the new bitmaps, and
            // `requestLayout` re-runs `onMeasure`.
            invalidate();
            requestLayout();
        }
    }

    /**
     * Updates current hand displayed in view.
     *
     * @param hand
     */
    public void setHand(String[][] hand) {
        mHand = hand;
        // A null hand only stops drawing; cut bitmaps stay in `parsedHand` until `clearHand`
        // clears them.
        if (hand != null) {
            parseAndSaveHand(mHand);
        }
        invalidate();
        requestLayout();
    }

    /**
     * Updates current set of displayed tiles.
     *
     * @param set
     */
    public void setTileSet(String[] set) {
        // two-dimension because of posibility to create multiple combinations
        // and display them.
        String[][] hand = new String[][]{set};
        mHand = hand;
        // A null `set` becomes one null combination, which `parseAndSaveHand` and the draw code
        // skip.
        parseAndSaveHand(hand);
        invalidate();
        requestLayout();
    }

    /**
     * Parse and save all given tiles(String representations) to use then at drawing routines.
     *
     * @param hand
     */
    private void parseAndSaveHand(String[][] hand) {
        // Expects a non-null hand and a loaded sheet. Codes missing from `textImageTileBinds` get
        // no bitmap, so they are neither drawn nor measured.
        for (String[] combo : hand) {
            if (combo != null) {
                for (String d : combo) {
                    TileStartPosition tileStartPosition = textImageTileBinds.get(d);
                    if (tileStartPosition != null) {
                        // Pulls the cut region back inside a sheet smaller than the grid assumes.
                        // With a 130 px tile height, y = 520 and a 600 px sheet, 650 > 600, so y
                        // becomes 470. The entry lives in the static map, so the adjusted offset
                        // stays for every view and later style.
                        if (tileStartPosition.y + TILE_HEIGHT > originalBitmap.getHeight()) {
                            tileStartPosition.y -= tileStartPosition.y + TILE_HEIGHT - originalBitmap.getHeight();
                        }
                        if (tileStartPosition.x + TILE_WIDTH > originalBitmap.getWidth()) {
                            tileStartPosition.x -= tileStartPosition.x + TILE_WIDTH - originalBitmap.getWidth();
                        }
                        // `createBitmap` needs the region inside the sheet; the two adjustments
                        // above ensure that whenever the sheet is at least one tile in each
                        // dimension.
                        Bitmap parsed = Bitmap.createBitmap(originalBitmap, tileStartPosition.x,
                                tileStartPosition.y, TILE_WIDTH, TILE_HEIGHT);
                        // Keyed by code, so repeated tiles in a hand share one bitmap.
                        parsedHand.put(d, parsed);
                    }
                }
            }
        }
    }

    /**
     * Clears and deletes hand from view.
     */
    public void clearHand() {
        // Clearing first means a later hand cannot draw bitmaps cut for an earlier one.
        parsedHand.clear();
        setHand(null);
    }

    public boolean isDialog() {
        return isDialog;
    }

    /**
     * Set true if you use this view in dialog.
     *
     * @param isDialog
     */
    public void setDialog(boolean isDialog) {
        this.isDialog = isDialog;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHand != null) {
            // The measured size from a previous pass is zero on the first pass, so the spec sizes
            // fill in.
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            if (width == 0)
                width = widthSize;

            if (height == 0)
                height = heightSize;

            int maxSetIndex = 0;
            int counter = 0;
            for (String[] set : mHand) {
                if (set != null && set.length > maxSetIndex) {
                    maxSetIndex = counter++;
                }
            }
            // Guards against an index past the end or a null combination, giving a length of 0.
            int maxSetLength = maxSetIndex < mHand.length && mHand[maxSetIndex] != null ? mHand[maxSetIndex].length : 0;
            // The width is the larger of one row of `maxSetLength` tiles and the current width.
            int maxWidth = Math.max(maxSetLength * TILE_WIDTH + maxSetLength * TILE_PADDING_SIZE, width);
            if (!isDialog) {
                // A view outside a dialog never reports more width than the parent offers; in a
                // dialog it may.
                maxWidth = maxWidth > widthSize ? widthSize : maxWidth;
            }

            int heightCount = 1;
            int defaultWidth = 0;
            // This counts rows the same way onDraw wraps them. A combination that fits within
            // maxWidth starts a new row when it would pass maxWidth; a wider one wraps tile by
            // tile. Only tiles that have a cut bitmap add width, and each
            // combination adds COMBO_PADDING_SIZE after it.
            for (String[] set : mHand) {
                if (set == null) {
                    continue;
                }
                // Same test as in `onDraw`, but against `maxWidth` rather than the laid-out width.
                boolean isSetWiderThanView = getCombinationWidth(set.length) > maxWidth;
                if (!isSetWiderThanView && getCombinationWidth(set.length) + defaultWidth > maxWidth) {
                    defaultWidth = 0;
                    heightCount++;
                }
                for (String d : set) {
                    if (d != null && parsedHand.get(d) != null) {
                        if (isSetWiderThanView && getCombinationWidth(1) + defaultWidth > maxWidth) {
                            defaultWidth = 0;
                            heightCount++;
                        }
                        defaultWidth += TILE_WIDTH + TILE_PADDING_SIZE;
                    }
                }
                defaultWidth += COMBO_PADDING_SIZE;
            }

            // Each row takes a tile height plus padding, so two rows need 2 * (TILE_HEIGHT +
            // TILE_PADDING_SIZE). The result is never smaller than the height found earlier.
            height = Math.max(heightCount * TILE_HEIGHT + heightCount * TILE_PADDING_SIZE, height);
            setMeasuredDimension(maxWidth, height);
        } else {
            // With no hand the view falls back to the default measuring for its spec.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Returns width of all tiles by calculating with padding.
     *
     * @param size count of tiles
     * @return number of pixels for all tiles
     */
    public int getCombinationWidth(int size) {
        // Padding is counted after every tile, including the last. Three tiles give 3 * (50 + 2)
        // dp converted to pixels.
        return size * TILE_WIDTH + size * TILE_PADDING_SIZE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHand != null) {
            int x = 0, y = 0;
            for (String[] set : mHand) {
                if (set == null) {
                    continue;
                }
                boolean isSetWiderThanView = false;
                // A combination that fits the view is kept on one row, moving whole to the next
                // row if needed; a wider one is wrapped tile by tile below.
                if (getCombinationWidth(set.length) <= getWidth()) {
                    if (getCombinationWidth(set.length) + x > getWidth()) {
                        y += TILE_HEIGHT + TILE_PADDING_SIZE;
                        x = 0;
                    }
                } else {
                    isSetWiderThanView = true;
                }

                for (String tile : set) {
                    if (tile != null) {
                        if (parsedHand.get(tile) != null) {
                            if (isSetWiderThanView && (getCombinationWidth(1) + x) > getWidth()) {
                                y += TILE_HEIGHT + TILE_PADDING_SIZE;
                                x = 0;
                            }
                            // Only codes with a cut bitmap are drawn and advance x, matching how
                            // `onMeasure` counts width.
                            canvas.drawBitmap(parsedHand.get(tile), x, y, paint);
                            x += TILE_WIDTH + TILE_PADDING_SIZE;
                        }
                    }
                }
                // The combination gap is added after every combination, including empty and last
                // ones.
                x += COMBO_PADDING_SIZE;
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);
        // Only the style ordinal and the hand array are kept; cut bitmaps are rebuilt on restore.
        ss.tileStyle = tileStyle;
        ss.mHand = mHand;

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from `onSaveInstanceState` above.
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        tileStyle = ss.tileStyle;
        mHand = ss.mHand;
        // The sheet must be loaded for the restored style before `setHand` cuts tiles from it.
        loadOriginalBitmap();
        setHand(mHand);
    }

    /**
     * Types of tiles styles supported by view.
     */
    public enum TileStyle {
        /**
         * Ordinals 0, 1 and 2 of these constants are what `tileStyle` stores and what
         * `loadOriginalBitmap` switches on.
         */
        MODERN,
        CLASSIC,
        CLASSIC_HINT,
    }

    /*
    ****** STATIC INNER CLASSES ******
     */

    /**
     * Object which holds start point of tile at given set
     */
    private static class TileStartPosition {
        /**
         * Fields are mutable because `parseAndSaveHand` shifts offsets to fit a smaller sheet.
         */
        int x, y;

        TileStartPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Convenience wrapper for the view's state when its parent is saving its
     * state.
     */
    private static class SavedState extends BaseSavedState {
        /**
         * The Parcelable framework uses `CREATOR` to rebuild the saved state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private int tileStyle;
        private String[][] mHand;

        private SavedState(Parcel in) {
            super(in);

            // Reads in the same order `writeToParcel` writes: style, combination count, then each
            // string array.
            tileStyle = in.readInt();
            int length = in.readInt();
            // a negative length marks a missing hand
            if (length >= 0) {
                mHand = new String[length][];
                for (int i = 0; i < length; i++) {
                    // An inner array written as null is read back as null, which the view then
                    // skips.
                    mHand[i] = in.createStringArray();
                }
            }
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(tileStyle);
            if (mHand != null) {
                out.writeInt(mHand.length);
                for (String[] array : mHand) {
                    out.writeStringArray(array);
                }
            } else {
                // Writes -1 in place of a count so the reader can tell a missing hand from an
                // empty one.
                out.writeInt(-1);
            }
        }
    }
}
