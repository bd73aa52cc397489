/*
 * Draws a banner with a ticket image on the left and two text lines that take turns in the center,
 * each sliding up to replace the other. onSizeChanged builds the background rect and text layouts
 * that onDraw needs, so nothing is drawn until the view has a non-zero size. While animating, each
 * onDraw posts another redraw 10 ms later on the main-thread handler. The line positions depend
 * only on the time elapsed since startAnimating. Tapping the banner calls buyTickets on the main
 * hall activity.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.R;
import com.zenberel.utils.DIPConvertor;

/**
 * Animated banner offering to buy tickets
 *
 */
public class SyvaVexBanner extends View {

    //animation timing, in milliseconds
    private static final long CYCLE_DURATION = 5600;
    /**
     * The slide takes the last 600 ms of each 5600 ms cycle, so each line rests in view for 5000
     * ms.
     */
    private static final long ANIMATION_DURATION = 600;

    /**
     * Shared by all banners; each one removes only its own tickRunnable when stopping.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    //animation related parameters
    private boolean animating;
    /**
     * Set by startAnimating; onDraw measures elapsed time from here.
     */
    private long animationStartTime;

    //basic graphics elements
    private Drawable ticket;
    private Paint backgroundPaint;
    private Rect backgroundRect;
    private TextPaint textPaint;

    private StaticLayout topLayout;
    private StaticLayout bottomLayout;

    private String topLine;
    private String bottomLine;

    /**
     * Default constructor
     * @param context
     */
    public SyvaVexBanner(Context context) {
        this(context, null);
    }

    /**
     * Constructor from xml view parameters set
     * @param context
     * @param attrs
     */
    public SyvaVexBanner(Context context, AttributeSet attrs) {
        super(context, attrs);

        ticket = getResources().getDrawable(R.drawable.banner_ticket);
        ticket.setBounds(0, 0, ticket.getIntrinsicWidth(), ticket.getIntrinsicHeight());

        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(android.R.color.black));

        textPaint = new TextPaint();
        textPaint.setColor(getResources().getColor(android.R.color.white));
        textPaint.setTextSize(DIPConvertor.dptopx(18));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);

        topLine = getResources().getString(R.string.buy_tickets_banner_first_line);
        bottomLine = getResources().getString(R.string.buy_tickets_banner_second_line);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MainHallActivity.Companion.getInstance().buyTickets();
            }
        });
    }

    /**
     * The cycle count's parity says which line rests in view: even cycles show the top line, odd
     * ones the bottom line.
     */
    private boolean isEven(long animationCounter) {
        return animationCounter % 2 == 0;
    }


    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if ((w == 0) || (h == 0)) return;
        // Leaves 8 dp on each side of the text, since onDraw starts the text 8 dp to the right of
        // the ticket.
        int textWidth = w - ticket.getIntrinsicWidth() - DIPConvertor.dptopx(16);

        backgroundRect = new Rect(0, 0, w, h);
        topLayout = new StaticLayout(topLine, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        bottomLayout = new StaticLayout(bottomLine, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
    }

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        if ((w == 0) || (h == 0)) return;

        //background fill
        canvas.drawRect(backgroundRect, backgroundPaint);

        //ticket on the left
        ticket.draw(canvas);

        //account for elapsed time
        long elapsed = System.currentTimeMillis() - animationStartTime;
        // For example, an elapsed time of 12000 ms gives counter 2 (even) and offset 800 ms, so
        // the top line is centered and dy stays 0.
        long counter = elapsed/CYCLE_DURATION;
        boolean isEven = isEven(counter);

        //now calculate proper position
        long offset = elapsed % CYCLE_DURATION;
        int dy = 0;
        // Inside the slide window dy runs from 0 to -h; with h = 100 px and offset 5300 ms the
        // fraction is (5300 - 5000) / 600 = 0.5, so dy = -50 and both lines are halfway through
        // the swap.
        if (offset > CYCLE_DURATION - ANIMATION_DURATION)
            dy = -Math.round(h * ((offset - (CYCLE_DURATION - ANIMATION_DURATION))/ (float)ANIMATION_DURATION));

        //draw first line
        canvas.save();
        int XPos = ticket.getIntrinsicWidth() + DIPConvertor.dptopx(8);
        // The resting line is centered vertically and the other sits one full height lower,
        // outside the view, so the shared dy moves one out the top while the other enters from
        // below.
        int YPos = (isEven ? 0 : h ) + (h - topLayout.getHeight())/2 + dy;
        canvas.translate(XPos, YPos);
        topLayout.draw(canvas);
        canvas.restore();

        //draw the second line
        canvas.save();
        XPos = ticket.getIntrinsicWidth() + DIPConvertor.dptopx(8);
        YPos = (isEven ? h : 0 ) + (h - bottomLayout.getHeight())/2 + dy;
        canvas.translate(XPos, YPos);
        bottomLayout.draw(canvas);
        canvas.restore();

        // Each frame schedules the next, so redraws continue until stopAnimating clears the flag
        // and removes the pending callback.
        if (animating)
            handler.postDelayed(tickRunnable, 10);
    }

    private Runnable tickRunnable = new Runnable() {

        @Override
        public void run() {
            invalidate();
        }
    };


    /**
     * Starts animation
     */
    public void startAnimating() {
        // Repeat calls while already animating are ignored, so the start time and cycle position
        // are not reset.
        if (!animating) {
            animating = true;
            animationStartTime = System.currentTimeMillis();
            handler.post(tickRunnable);
        }
    }

    /**
     * Stops animation
     */
    public void stopAnimating() {
        if (animating) {
            animating = false;
            handler.removeCallbacks(tickRunnable);
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#getSuggestedMinimumWidth()
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        // Together with the height below, the banner asks for at least 300 dp by 40 dp.
        return DIPConvertor.dptopx(300);
    }

    /* (non-Javadoc)
     * @see android.view.View#getSuggestedMinimumHeight()
     */
    @Override
    protected int getSuggestedMinimumHeight() {
        return DIPConvertor.dptopx(40);
    }    
}
