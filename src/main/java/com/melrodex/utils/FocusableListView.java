package com.melrodex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose rows hold text boxes: the rows' own views take focus, so typing in a row stays
 * in it.
 */
public class FocusableListView extends ListView {

    public FocusableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setItemsCanFocus(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }
}
