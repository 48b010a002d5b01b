package app.ui.stickyheaders;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * Draws the headers of a StickyHeaderAdapter's list: each header sits above the first row of its
 * group, and the header of the topmost visible row stays at the top of the list until the next
 * group's header pushes it up.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final StickyHeaderAdapter adapter;
    private final HashMap<Long, RecyclerView.ViewHolder> headers = new HashMap<>();
    /** Where each header was last drawn, by the adapter position it was drawn for. */
    private final SparseArray<Rect> headerRects = new SparseArray<>();

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && hasNewHeader(position)) {
            outRect.top = getHeaderView(parent, position).getHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        headerRects.clear();
        int count = parent.getChildCount();
        int left = parent.getPaddingLeft();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !(i == 0 || hasNewHeader(position))) {
                continue;
            }
            View header = getHeaderView(parent, position);
            int top = child.getTop() - header.getHeight();
            if (i == 0) {
                top = Math.max(parent.getPaddingTop(), top);
                // The next group's header pushes this one up as it comes near.
                for (int j = 1; j < count; j++) {
                    View next = parent.getChildAt(j);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (nextPosition != RecyclerView.NO_POSITION && hasNewHeader(nextPosition)) {
                        int nextTop = next.getTop() - getHeaderView(parent, nextPosition).getHeight();
                        top = Math.min(top, nextTop - header.getHeight());
                        break;
                    }
                }
            }
            canvas.save();
            canvas.translate(left, top);
            header.draw(canvas);
            canvas.restore();
            headerRects.put(position, new Rect(left, top, left + header.getWidth(), top + header.getHeight()));
        }
    }

    /**
     * The adapter position whose header was last drawn at (x, y), or -1 when no header is there.
     */
    public int findHeaderPositionUnder(int x, int y) {
        for (int i = headerRects.size() - 1; i >= 0; i--) {
            if (headerRects.valueAt(i).contains(x, y)) {
                return headerRects.keyAt(i);
            }
        }
        return -1;
    }

    public long getHeaderId(int position) {
        return adapter.getHeaderId(position);
    }

    /**
     * The header view of the row at position, created, bound and laid out to the list's width
     * once for each header id.
     */
    @SuppressWarnings("unchecked")
    public View getHeaderView(RecyclerView parent, int position) {
        long headerId = adapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = headers.get(headerId);
        if (holder == null) {
            holder = adapter.onCreateHeaderViewHolder(parent);
            adapter.onBindHeaderViewHolder(holder, position);
            View header = holder.itemView;
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);
            header.measure(childWidth, childHeight);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headers.put(headerId, holder);
        }
        return holder.itemView;
    }

    private boolean hasNewHeader(int position) {
        return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }
}
