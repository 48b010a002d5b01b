/*
 * Single taps on headers are found with a GestureDetector that is fed from both touch callbacks. A
 * press that lands on a header is intercepted, so the rest of that gesture comes to onTouchEvent
 * instead of going to the row. When the finger lifts, onSingleTapUp looks up the header under it
 * and calls the listener with the position and the header id. While no listener is set, nothing is
 * intercepted and list touches behave as usual.
 */
package app.widget.stickyheaders;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.stickyheaders.StickyHeaderDecoration;

/**
 * Reports taps on the headers that a StickyHeaderDecoration draws over a list. A tap on a header
 * goes to the listener and not to the row below it.
 */
public class StickyHeaderTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnHeaderClickListener {
        void onHeaderClick(View header, int position, long headerId);
    }

    private final StickyHeaderDecoration decoration;
    private final GestureDetector tapDetector;
    private OnHeaderClickListener listener;

    public StickyHeaderTouchListener(final RecyclerView recyclerView, final StickyHeaderDecoration decoration) {
        this.decoration = decoration;
        tapDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Hit-testing uses the rectangles from the decoration's last onDrawOver, so a
                // header counts only where it was last drawn; -1 means no header is under the
                // point.
                int position = decoration.findHeaderPositionUnder((int) e.getX(), (int) e.getY());
                if (position == -1 || listener == null) {
                    return false;
                }
                View header = decoration.getHeaderView(recyclerView, position);
                recyclerView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                listener.onHeaderClick(header, position, decoration.getHeaderId(position));
                return true;
            }
        });
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        if (listener == null) {
            return false;
        }
        boolean tapped = tapDetector.onTouchEvent(e);
        // Claiming ACTION_DOWN over a header routes the later move and up events to onTouchEvent,
        // where the detector can see the up and fire onSingleTapUp.
        return tapped || (e.getAction() == MotionEvent.ACTION_DOWN
                && decoration.findHeaderPositionUnder((int) e.getX(), (int) e.getY()) != -1);
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
        // Keeps feeding the detector once this listener owns the gesture; without it the up event
        // would never reach onSingleTapUp.
        tapDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
