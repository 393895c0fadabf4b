/*
 * Stand-in for the DragLinearLayout view library (com.jmedeisis.draglinearlayout): a vertical LinearLayout whose
 * children are reordered by dragging them up and down by a handle. Written from this app's use of it, not the real
 * library; part of this project's stubs/.
 */
package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class DragLinearLayout extends LinearLayout {

    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private OnViewSwapListener swapListener;
    private ScrollView containerScrollView;
    private View draggedView;
    // The dragged view's top and the raw y of the touch when the drag started.
    private int dragStartTop;
    private float dragStartY;

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setContainerScrollView(ScrollView scrollView) {
        containerScrollView = scrollView;
    }

    public void setOnViewSwapListener(OnViewSwapListener listener) {
        swapListener = listener;
    }

    /**
     * Adds the child at the end; a touch going down on the handle starts dragging the child.
     */
    public void addDragView(final View child, View dragHandle) {
        addView(child);
        dragHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && draggedView == null) {
                    startDrag(child, event.getRawY());
                }
                return child == draggedView && onDragEvent(event);
            }
        });
    }

    private void startDrag(View child, float y) {
        draggedView = child;
        dragStartTop = child.getTop();
        dragStartY = y;
        if (containerScrollView != null) {
            // Keeps the scroll view from taking this drag's moves as a scroll.
            containerScrollView.requestDisallowInterceptTouchEvent(true);
        }
    }

    private boolean onDragEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo(event.getRawY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The dragged view settles into the slot it has reached.
                draggedView.setTranslationY(0);
                draggedView = null;
                break;
        }
        return true;
    }

    private void dragTo(float y) {
        float offset = y - dragStartY;
        float centre = dragStartTop + offset + draggedView.getHeight() / 2f;
        int index = indexOfChild(draggedView);
        View neighbour;
        while ((neighbour = passedNeighbour(index, centre)) != null) {
            int neighbourIndex = indexOfChild(neighbour);
            // The neighbour moves, not the dragged view, which keeps receiving the touch.
            removeViewAt(neighbourIndex);
            addView(neighbour, index);
            // Places the children in their new order now, so the next move compares against where they are.
            onLayout(false, getLeft(), getTop(), getRight(), getBottom());
            if (swapListener != null) {
                swapListener.onSwap(draggedView, index, neighbour, neighbourIndex);
            }
            index = neighbourIndex;
        }
        draggedView.setTranslationY(dragStartTop + offset - draggedView.getTop());
    }

    /**
     * The neighbour of the child at index whose middle the dragged view's centre has passed, or null.
     */
    private View passedNeighbour(int index, float centre) {
        View below = getChildAt(index + 1);
        if (below != null && centre > below.getTop() + below.getHeight() / 2f) {
            return below;
        }
        View above = getChildAt(index - 1);
        if (above != null && centre < above.getTop() + above.getHeight() / 2f) {
            return above;
        }
        return null;
    }
}
