/*
 * Lays out a 300 by 1000 RecyclerView with five 50 px rows in two header groups and a
 * StickyHeaderDecoration whose headers are 20 px tall. It checks the top offset given to each row,
 * then, after one draw, which header a tap position hits. The tap lookups run only after
 * list.draw.
 */
package app.ui.stickyheaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * Rows of one group share a header: space is made above the first row of each group only, and a
 * tap on a drawn header finds the row it was drawn for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StickyHeaderDecorationTest {

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    /** Five rows in two groups: months 0, 0, 1, 1, 1. */
    static class MonthAdapter extends RecyclerView.Adapter<Holder> implements StickyHeaderAdapter<Holder> {
        /**
         * getHeaderId returns these values, so rows with equal values share one header.
         */
        final long[] months = {0, 0, 1, 1, 1};

        private Holder row(ViewGroup parent, int height) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return new Holder(view);
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are 50 px tall and headers 20 px; the offsets and tap positions below are
            // worked from these two numbers.
            return row(parent, 50);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return months.length;
        }

        @Override
        public long getHeaderId(int position) {
            return months[position];
        }

        @Override
        public Holder onCreateHeaderViewHolder(ViewGroup parent) {
            return row(parent, 20);
        }

        @Override
        public void onBindHeaderViewHolder(Holder holder, int position) {
            ((TextView) holder.itemView).setText("month " + months[position]);
        }
    }

    @Test
    public void headersTakeSpaceAboveEachGroupAndAnswerTaps() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new MonthAdapter());
        // The cast is needed because getAdapter returns a plain RecyclerView.Adapter.
        StickyHeaderDecoration decoration = new StickyHeaderDecoration((StickyHeaderAdapter) list.getAdapter());
        list.addItemDecoration(decoration);
        // Explicit measure and layout give the list its children without attaching it to a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 1000);

        // Rows 0 and 2 each start a group and get the 20 px header height above them; the other
        // rows get nothing.
        int[] expectedTops = {20, 0, 20, 0, 0};
        for (int i = 0; i < list.getChildCount(); i++) {
            Rect offsets = new Rect();
            // Child index equals adapter position here, because all five rows fit: 20 + 50 + 50 +
            // 20 + 50 + 50 + 50 = 290 px, well under 1000.
            decoration.getItemOffsets(offsets, list.getChildAt(i), list, new RecyclerView.State());
            assertEquals("row " + i, expectedTops[i], offsets.top);
        }

        list.draw(new Canvas(Bitmap.createBitmap(300, 1000, Bitmap.Config.ARGB_8888)));
        // the second group's header sits right above row 2: rows 0-1 take 20 + 100 px
        assertEquals(2, decoration.findHeaderPositionUnder(10, 130));
        // A tap at y 5 falls inside the first header, drawn from 0 to 20, which belongs to row 0.
        assertEquals(0, decoration.findHeaderPositionUnder(10, 5));
        // A tap at y 60 lands on row 0 itself (20 to 70) and under no header, so the result is -1.
        assertEquals(-1, decoration.findHeaderPositionUnder(10, 60));
    }
}
