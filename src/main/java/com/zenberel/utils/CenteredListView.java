/*
 * Shows adapter items as fixed-height cells stacked in a very tall container and keeps the chosen
 * cell snapped to the vertical centre. Each cell has a logical index, which may be negative, and
 * sits at CONTAINER_MIDDLE + index * cellHeight. The conversion from scroll offset to index, the
 * snap target and the fling stepping are repeated in several methods, so they must stay in step.
 * onScrollChanged builds only the cells that overlap the viewport and recycles the rest. A custom
 * Scroller drives flings through posted main-thread steps, and each gesture or fling ends in
 * scrollToCenterIndex, which stores the index and notifies the listener.
 */
package com.zenberel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Список, в котором выбранный элемент всегда выравнивается по центру.
 * Элементы размещаются в большом контейнере начиная с его середины,
 * поэтому индексы могут быть и отрицательными (бесконечный режим).
 */
public class CenteredListView extends ScrollView {
    /**
     * The content is this tall so that cells can extend far above and below the middle. In
     * infinite mode this lets negative indices have room above the middle.
     */
    private static final int CONTAINER_SIZE = 100000;
    private static final int CONTAINER_MIDDLE = CONTAINER_SIZE / 2;
    
    private Adapter adapter;
    private RelativeLayout container;
    private int cellHeight;
    private boolean infinite;
    
    private Runnable scrollerTask;
    private Scroller scroller;
    private Handler mainLoopHandler;
        
    /**
     * Views that were detached from the container. They are handed back to the adapter as
     * convertView.
     */
    private LinkedList<View> viewsToReuse = new LinkedList<View>();
    /**
     * Keyed by logical index, not adapter position, so one adapter item can appear under several
     * keys in infinite mode.
     */
    private Map<Integer, View> visibleViews = new HashMap<Integer, View>();

    private OnItemSelectedListener listener;
    
    /**
     * onScrollChanged does nothing until this is set, because cellHeight may still be zero before
     * the first layout.
     */
    private boolean layoutFinished = false;
    /**
     * Logical index, which may be negative or at least getCount() in infinite mode. The listener
     * receives the wrapped adapter position instead.
     */
    private int selectedIndex;
    
    public CenteredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The handler is created only outside the layout editor.
        if(!isInEditMode())
            mainLoopHandler = new Handler(Looper.getMainLooper());

        setVerticalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);
        setClickable(false);
        setFocusable(false);
        
        container = new RelativeLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, CONTAINER_SIZE);
        container.setLayoutParams(layoutParams);
        addView(container);
        
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // If no cell height was set, each cell fills the whole view height.
                if(cellHeight == 0)
                    cellHeight = getHeight();
                
                layoutFinished  = true;
                // Centres the selected cell. For example, with height 500, cellHeight 100 and
                // index 2 this gives 50000 + 200 - 200 = 50000; cell 2 spans 50200 to 50300, whose
                // midpoint is the viewport's midpoint 50250.
                scrollTo(0, CONTAINER_MIDDLE + selectedIndex * cellHeight - (getHeight() - cellHeight)/2);
                // The listener is removed so this initial positioning happens only once.
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        
        scroller = new Scroller(getContext());
        // Advances the fling by one Scroller step for each post to the main looper. It reposts
        // itself until the Scroller finishes, then snaps to a cell.
        scrollerTask = new Runnable() {
            @Override
            public void run() {
                scroller.computeScrollOffset();
                scrollTo(0, scroller.getCurrY());
                
                // In finite mode the fling is stopped once the centre moves past the first or last
                // item; scrollToCenterIndex then clamps to that item.
                if(!infinite) {
                    int scrollY = getScrollY();
                    int currentMiddleIndex;
                    if(scrollY + getHeight() / 2 >= CONTAINER_MIDDLE)
                        currentMiddleIndex = (scrollY + getHeight()/2 - CONTAINER_MIDDLE) / cellHeight;
                    else
                        currentMiddleIndex = (scrollY + getHeight()/2 - CONTAINER_MIDDLE) / cellHeight - 1;
                    
                    if(currentMiddleIndex < 0)
                        scroller.forceFinished(true);
                    if(currentMiddleIndex >= adapter.getCount())
                        scroller.forceFinished(true);
                }
                
                if(!scroller.isFinished())
                    mainLoopHandler.post(this);
                else
                    scrollToCenterIndex();
            }
        };
    }
    
    public CenteredListView(Context context){
        this(context, null);
    }
    
    /**
     * Snaps the cell nearest the centre into the middle with a smooth scroll, records it as
     * selected and reports its wrapped adapter position.
     */
    private void scrollToCenterIndex() {
        if(adapter == null || adapter.getCount() == 0)
            return;
        int currentMiddleIndex = currentMiddleIndex();
        selectedIndex = currentMiddleIndex;
        smoothScrollTo(0, CONTAINER_MIDDLE + currentMiddleIndex * cellHeight - (getHeight() - cellHeight)/2);
        if(listener != null)
            listener.onItemSelected(this,  indexInAdapter(currentMiddleIndex));
    }
    
    private int currentMiddleIndex() {
        int scrollY = getScrollY();
        int currentMiddleIndex;
        // Java's integer division rounds toward zero, so offsets above the middle subtract one.
        // For example, with cellHeight 100 and a centre 50 pixels above the middle, -50/100 gives
        // 0, and subtracting one gives -1.
        if(scrollY + getHeight() / 2 >= CONTAINER_MIDDLE)
            currentMiddleIndex = (scrollY + getHeight()/2 - CONTAINER_MIDDLE) / cellHeight;
        else
            currentMiddleIndex = (scrollY + getHeight()/2 - CONTAINER_MIDDLE) / cellHeight - 1;
        if(!infinite) {
            if(currentMiddleIndex < 0)
                currentMiddleIndex = 0;
            if(currentMiddleIndex >= adapter.getCount())
                currentMiddleIndex = adapter.getCount() - 1;
        }
        return currentMiddleIndex;
    }
    
    /**
     * Wraps a logical index into 0..count-1. With count 5: 7 gives 2, -7 gives 5 - 2 = 3 and -5
     * gives 0.
     */
    private int indexInAdapter(int index) {
        if(index >= 0)
            return index%adapter.getCount();
        int negativeIndex = (-index)%adapter.getCount();
        if(negativeIndex == 0)
            return 0;
        return adapter.getCount() - negativeIndex;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(!layoutFinished)
            return;
        if(adapter == null || adapter.getCount() == 0)
            return;
        
        int top, bottom, index;
        
        // top and bottom are the logical indices of the first and last cells that touch the
        // viewport, found with the same floor-style division used for the centre.
        if(t >= CONTAINER_MIDDLE)
            top = (t - CONTAINER_MIDDLE) / cellHeight;
        else
            top = (t - CONTAINER_MIDDLE) / cellHeight - 1;
        if(t + getHeight() >= CONTAINER_MIDDLE)
            bottom = (t + getHeight() - CONTAINER_MIDDLE) / cellHeight;
        else
            bottom = (t + getHeight() - CONTAINER_MIDDLE) / cellHeight - 1;
        
        // The keys are copied first so that entries can be removed from visibleViews while the
        // loop runs.
        Set<Integer> pos = new TreeSet<Integer>(visibleViews.keySet());
        for(Integer integer: pos)
            if(integer < top || integer > bottom) {
                View v = visibleViews.get(integer);
                container.removeView(v);
                visibleViews.remove(integer);
                viewsToReuse.add(v);
            }
        for(index = top; index <= bottom; index++) {
            // In finite mode only indices inside the adapter range get views, so the ends are left
            // blank.
            if(visibleViews.get(index) == null && (infinite || (index >= 0 && index < adapter.getCount()))) {
                int indexInAdapter = indexInAdapter(index);
                
                View convertView = adapter.getView(indexInAdapter, viewsToReuse.poll(), container);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight);
                // The cell is positioned by its top margin, which lines it up with the scroll
                // formulas used elsewhere.
                params.topMargin = CONTAINER_MIDDLE + cellHeight*index;
                convertView.setLayoutParams(params);
                
                container.addView(convertView);
                visibleViews.put(index, convertView);
            }
        }
    }
 
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean res = super.onTouchEvent(ev);
        if(res) {
            if(ev.getAction() == MotionEvent.ACTION_UP) {
                // If the Scroller is still running, a fling has started and scrollerTask will snap
                // once it ends.
                if(scroller.isFinished())
                    scrollToCenterIndex();
            }
            else if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                // A new touch cancels any pending fling steps, so a moving list stops under the
                // finger.
                mainLoopHandler.removeCallbacks(scrollerTask);
                scroller.forceFinished(true);
            }
        }
        return res;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // Очищаем все
        for(Integer integer: new TreeSet<Integer>(visibleViews.keySet())) {
            View v = visibleViews.get(integer);
            container.removeView(v);
            visibleViews.remove(integer);
            viewsToReuse.add(v);
        }
        selectedIndex = 0;
        int newScrollY = CONTAINER_MIDDLE + selectedIndex * cellHeight - (getHeight() - cellHeight)/2;
        // scrollTo at an unchanged offset would not trigger onScrollChanged, so the cells are
        // rebuilt directly.
        if(newScrollY == getScrollY())
            onScrollChanged(0, newScrollY, 0, 0);
        else
            scrollTo(0, newScrollY);
    }
    
    public Adapter getAdapter() {
        return adapter;
    }
    
    @Override
    public void fling(int velocityY) {
        // Replaces the fling built into ScrollView. The Scroller's range is from 0 to the
        // container height, and scrollerTask moves the view.
        scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, container.getHeight());
        mainLoopHandler.post(scrollerTask);
    }
        
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
    
    public OnItemSelectedListener getOnItemSelectedListener() {
        return listener;
    }
    
    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }
    
    public int getCellHeight() {
        return cellHeight;
    }
    
    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }
    
    public boolean isInfinite() {
        return infinite;
    }
    
    /**
     * The view is moved with no animation, and the listener is not called.
     */
    public void setSelectedIndex(int index) {
        if(adapter == null || adapter.getCount() == 0)
            return;
        selectedIndex = index;
        int newScrollY = CONTAINER_MIDDLE + selectedIndex * cellHeight - (getHeight() - cellHeight)/2;
        if(newScrollY == getScrollY())
            onScrollChanged(0, newScrollY, 0, 0);
        else
            scrollTo(0, newScrollY);
    }
    
    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    public static interface OnItemSelectedListener {
        void onItemSelected(CenteredListView parent, int position);
    }
}
