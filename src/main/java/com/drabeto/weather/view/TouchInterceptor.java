/*
 * Splits each touch between normal list handling and a row drag. ACTION_DOWN records a candidate
 * row in srcPos, and startDragIfMoved turns it into a drag once the finger moves past the touch
 * slop. From then on, onTouchEvent follows the finger while dispatchDraw paints a bitmap snapshot
 * of the row over the list. On release, dropPosition maps the finger's y to a list position and
 * the listener receives the old and new positions; stopDrag resets the shared drag state on
 * release or cancel.
 */
package com.drabeto.weather.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by drag and drop. A drag starts when a finger put down on
 * a row's grab area (its left edge, GRAB_WIDTH_DP wide) moves up or down; a copy of the row then
 * follows the finger, and lifting it reports the row's old and new list positions to the
 * DropListener. Positions are the ListView's own, so header rows count; header rows can neither be
 * dragged nor be dropped onto. The listener reorders the data; this view changes nothing itself.
 */
public class TouchInterceptor extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private static final int GRAB_WIDTH_DP = 64;

    private DropListener dropListener;
    private final int touchSlop;
    private final int grabWidth;
    private final Paint dragPaint = new Paint();

    /** List position of the row under a finger put down on a grab area, or INVALID_POSITION. */
    private int srcPos = INVALID_POSITION;
    private int downY;
    /**
     * Set from the moment the snapshot is taken until release or cancel; while set, every event
     * goes to the drag.
     */
    private boolean dragging = false;
    private Bitmap dragBitmap;
    /** Distance from the top of the dragged row to the finger, so the copy keeps its place. */
    private int grabOffsetY;
    /**
     * Finger's current y in view coordinates, updated on each move and read by dispatchDraw.
     */
    private int dragY;

    public TouchInterceptor(Context context) {
        this(context, null);
    }

    public TouchInterceptor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public TouchInterceptor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 64 dp becomes 128 px at density 2; only a touch left of that can start a drag.
        grabWidth = (int) (GRAB_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        // Alpha 180 of 255 makes the dragged copy partly see-through, so the rows under it stay
        // visible.
        dragPaint.setAlpha(180);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Every new touch forgets the previous candidate, so a drag can only start from the
            // finger's own down point.
            srcPos = INVALID_POSITION;
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int pos = pointToPosition(x, y);
            // A touch right of the grab area, on a header or footer, or with no listener set
            // leaves srcPos invalid and behaves as a normal list touch.
            if (dropListener != null && x < grabWidth && isItemPosition(pos)) {
                srcPos = pos;
                downY = y;
            }
        }
        // Returning true takes the rest of the gesture from the row under the finger, so later
        // events arrive in onTouchEvent.
        if (dragging || startDragIfMoved(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (!dragging) {
            // Covers touches the list handles from the start: when no child consumed ACTION_DOWN,
            // later moves come straight here without passing onInterceptTouchEvent.
            startDragIfMoved(ev);
        }
        if (dragging) {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    dragY = (int) ev.getY();
                    scrollNearEdges(dragY);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // Read before stopDrag, which resets srcPos.
                    int from = srcPos;
                    int to = dropPosition((int) ev.getY());
                    stopDrag();
                    // A drop back onto the row's own position, or onto a list with no item rows,
                    // reports nothing.
                    if (dropListener != null && to != INVALID_POSITION && to != from) {
                        dropListener.drop(from, to);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    stopDrag();
                    break;
                default:
                    break;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Clears a candidate whose finger lifted before passing the slop, such as a plain tap
            // on the grab area.
            srcPos = INVALID_POSITION;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && dragBitmap != null) {
            // Drawn after the children so it sits on top. Example: with a row top of 200 and the
            // finger down at 230, grabOffsetY is 30, so a finger at 400 draws the copy at 370 and
            // the same point stays under the finger.
            canvas.drawBitmap(dragBitmap, 0, dragY - grabOffsetY, dragPaint);
        }
    }

    private boolean isItemPosition(int pos) {
        return pos != INVALID_POSITION && pos >= getHeaderViewsCount()
                && pos < getCount() - getFooterViewsCount();
    }

    /**
     * Starts the drag once a finger that went down on a grab area has moved past the touch slop.
     * The list's own handling of that touch (click, long press, scrolling) is cancelled.
     */
    private boolean startDragIfMoved(MotionEvent ev) {
        if (srcPos == INVALID_POSITION || ev.getActionMasked() != MotionEvent.ACTION_MOVE
                || Math.abs((int) ev.getY() - downY) <= touchSlop) {
            return false;
        }
        // Child indexes count from the first visible row; the result is null if the row has
        // scrolled out of view.
        View row = getChildAt(srcPos - getFirstVisiblePosition());
        // A missing row, or one with zero width or height, cannot be copied into a bitmap, so the
        // candidate is dropped.
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            srcPos = INVALID_POSITION;
            return false;
        }
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        grabOffsetY = downY - row.getTop();
        dragY = (int) ev.getY();
        dragging = true;

        // The copied event, turned into ACTION_CANCEL, makes ListView abandon the press, long
        // press or scroll it was tracking; obtain takes a copy from the pool and recycle returns
        // it.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        invalidate();
        return true;
    }

    private void stopDrag() {
        dragging = false;
        srcPos = INVALID_POSITION;
        if (dragBitmap != null) {
            // Recycling frees the snapshot's pixels at once; each drag makes a new one.
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
    }

    /** Scrolls the list while the dragged row is held in its top or bottom quarter. */
    private void scrollNearEdges(int y) {
        int height = getHeight();
        int step = 0;
        if (y < height / 4) {
            // Example: at a height of 800, a finger above y 200 scrolls 50 px up and one below y
            // 600 scrolls 50 px down, each over 50 ms; scrolling only continues while move events
            // keep arriving.
            step = -height / 16;
        } else if (y > height * 3 / 4) {
            step = height / 16;
        }
        if (step != 0) {
            smoothScrollBy(step, 50);
        }
    }

    /**
     * The row under the finger (a divider counts with the row below it). On a header the first
     * item is the target, below the last row the last item.
     */
    private int dropPosition(int y) {
        int first = getHeaderViewsCount();
        // first and last bound the item rows with headers and footers excluded; last below first
        // means there are no item rows.
        int last = getCount() - getFooterViewsCount() - 1;
        if (last < first) {
            return INVALID_POSITION;
        }
        // Stays at last when y is below every visible row, so dropping past the end targets the
        // last item.
        int pos = last;
        for (int i = 0; i < getChildCount(); i++) {
            if (y < getChildAt(i).getBottom()) {
                pos = getFirstVisiblePosition() + i;
                break;
            }
        }
        // Example: with one header, a drop on that header at position 0 becomes position 1, the
        // first item; footer positions clamp back to last.
        if (pos < first) {
            pos = first;
        } else if (pos > last) {
            pos = last;
        }
        return pos;
    }
}
