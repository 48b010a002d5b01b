/*
 * When run, calls notifyDataSetChanged on the given FilterChoiceAdapter, so a refresh can be
 * handed around as a Runnable.
 */
package com.melrodex.android.v2.adapters;

class NotifyDataChangedRunnable implements Runnable


{
    final FilterChoiceAdapter owner;

    NotifyDataChangedRunnable(FilterChoiceAdapter owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.notifyDataSetChanged();
    }
}
