// A plain stand-in for the devsmart HorizontalListView: an AdapterView that lays the adapter's views out
// left to right, scrolls them by dragging, and reports a tap on an item to its OnItemClickListener.
// Views scrolled out are reused for the next item (one view type assumed).
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private int firstPosition;
    private int firstLeft;
    private int pendingDx;
    private final Queue<View> recycled = new LinkedList<View>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };

    private final GestureDetector gestures;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                pendingDx += (int) dx;
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = firstPosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    /** Starts at the first item; later data changes keep the scroll position. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls the item at position to the left edge. */
    @Override
    public void setSelection(int position) {
        firstPosition = Math.max(0, position);
        firstLeft = 0;
        requestLayout();
    }

    private void reset() {
        firstPosition = 0;
        firstLeft = 0;
        pendingDx = 0;
        recycled.clear();
        removeAllViewsInLayout();
        requestLayout();
    }

    /** As tall as the first item unless the height is fixed. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            View first = obtain(0, heightMeasureSpec);
            recycled.offer(first);
            int height = first.getMeasuredHeight();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            recycled.offer(getChildAt(i));
        }
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        int width = right - left;
        int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY);
        int count = adapter.getCount();
        firstLeft -= pendingDx;
        pendingDx = 0;
        if (firstPosition >= count) {
            firstPosition = Math.max(0, count - 1);
            firstLeft = 0;
        }
        for (int pass = 0; pass < 2; pass++) {
            // Steps back while there is a gap before the first item.
            while (firstLeft > 0 && firstPosition > 0) {
                View view = obtain(--firstPosition, heightSpec);
                firstLeft -= view.getMeasuredWidth();
                recycled.offer(view);
            }
            if (firstPosition == 0 && firstLeft > 0) {
                firstLeft = 0;
            }
            int x = firstLeft;
            int position = firstPosition;
            while (position < count && x < width) {
                View view = obtain(position, heightSpec);
                int w = view.getMeasuredWidth();
                if (x + w <= 0) {
                    // Entirely scrolled out on the left.
                    firstPosition = position + 1;
                    firstLeft = x + w;
                    recycled.offer(view);
                } else {
                    addViewInLayout(view, -1, view.getLayoutParams(), true);
                    view.layout(x, 0, x + w, view.getMeasuredHeight());
                }
                x += w;
                position++;
            }
            // Scrolled past the last item: shift back so it ends at the right edge, and lay out again.
            if (pass > 0 || position < count || x >= width || (firstPosition == 0 && firstLeft == 0)) {
                break;
            }
            for (int i = 0; i < getChildCount(); i++) {
                recycled.offer(getChildAt(i));
            }
            removeAllViewsInLayout();
            firstLeft += width - x;
        }
    }

    /** The adapter's view for position, measured (its content width unless its layout fixes one). */
    private View obtain(int position, int heightSpec) {
        View view = adapter.getView(position, recycled.poll(), this);
        LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
            view.setLayoutParams(params);
        }
        // A rebound view may keep its old size otherwise (measure results are cached).
        view.forceLayout();
        view.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
                getChildMeasureSpec(heightSpec, 0, params.height));
        return view;
    }

    /** Sees every touch, also those its items handle, so drags and taps on items work. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        return gestures.onTouchEvent(event) || handled;
    }
}
