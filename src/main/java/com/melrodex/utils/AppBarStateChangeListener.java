/*
 * Turns raw app bar scroll offsets into three states and reports only transitions. onOffsetChanged
 * is final, so subclasses react solely through onStateChanged, which fires before the stored state
 * is updated. The state starts as IDLE, so a first offset in the middle range produces no
 * callback.
 */
package com.melrodex.utils;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener
{

    public enum State
    {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    private State state = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
    {
        if(verticalOffset == 0)
        {
            if(state != State.EXPANDED)
            {
                onStateChanged(appBarLayout, State.EXPANDED);
            }
            this.state = State.EXPANDED;
        }
        else if(Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange())
        {
            if(state != State.COLLAPSED)
            {
                onStateChanged(appBarLayout, State.COLLAPSED);
            }
            this.state = State.COLLAPSED;
        }
        else
        {
            if(state != State.IDLE)
            {
                onStateChanged(appBarLayout, State.IDLE);
            }
            this.state = State.IDLE;
        }
    }

    /**
     * Notifies when State is changed
     * @param appBarLayout AppBarLayout in use.
     * @param state The new State of AppBarLayout.
     */
    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}
