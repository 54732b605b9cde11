/*
 * Turns raw touches on a RecyclerView into tap and long-press callbacks. Each intercepted event is
 * fed to a GestureDetector; when it reports a single tap up, the row under the touch and its
 * position go to onItemClick. Long presses are reported from inside the detector's callback. The
 * listener never intercepts the stream, so rows and scrolling still get their events.
 */
package com.rennedor.casacomodo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    private OnItemClickListener mListener;
    GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true on a tap's up
                // event, which is the signal checked in onInterceptTouchEvent.
                return true;
            }

            @Override
            public void onLongPress (MotionEvent motionEvent){
                // The callback gets only the event, so the row is found again from its
                // coordinates.
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if(child != null && mListener != null){
                    mListener.onItemLongClick(child, recyclerView.getChildPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());

            // Thanks to short-circuit evaluation, the detector sees an event only when a row is
            // under it and a listener is set.
            if(child != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                child.setPressed(true);
                mListener.onItemClick(child, view.getChildPosition(child));
                // The tap has ended, so the row is released again.
                child.setPressed(false);
            }

        // Returning false keeps the touch with the RecyclerView, so scrolling works and
        // onTouchEvent below is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
    }
}
