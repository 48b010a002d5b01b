package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MaterialShowcaseView (uk.co.deanwild:materialshowcaseview, which no registry here
 * serves): a walkthrough overlay laid over the whole activity in the mask colour, with a title, a
 * text and a dismiss button (and a skip button when it has a skip text). The target is kept but no
 * hole is cut around it. Dismissing removes the overlay and tells the listeners; a showcase with a
 * single-use id is shown once only, as the app's preferences record.
 */
public class MaterialShowcaseView extends FrameLayout {

    private static final String PREFS = "showcase_single_use";

    private final Activity activity;
    private final List<IShowcaseListener> listeners = new ArrayList<>();
    private final TextView titleView, contentView;
    private final Button dismissButton, skipButton;
    private View target;
    private boolean dismissOnTouch, skipped;
    private long delay;
    private int shapePadding;
    private boolean circleShape, renderOverNavigationBar;
    private String singleUseId;

    public MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.argb(0xdd, 0x33, 0x33, 0x33));
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(48, 48, 48, 48);
        titleView = new TextView(activity);
        contentView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        contentView.setTextColor(Color.WHITE);
        dismissButton = new Button(activity);
        skipButton = new Button(activity);
        skipButton.setVisibility(GONE);
        titleView.setVisibility(GONE);
        column.addView(titleView);
        column.addView(contentView);
        column.addView(dismissButton);
        column.addView(skipButton);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                skipped = true;
                hide();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dismissOnTouch) hide();
            }
        });
    }

    void configure(ShowcaseConfig config) {
        delay = config.delay;
        renderOverNavigationBar = config.renderOverNavigationBar;
    }

    void addListener(IShowcaseListener listener) {
        listeners.add(listener);
    }

    boolean wasSkipped() {
        return skipped;
    }

    static boolean hasFired(Context context, String id) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(id, false);
    }

    static void setFired(Context context, String id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(id, true).apply();
    }

    /** Lays the overlay over the activity after the delay, unless its single-use id has been shown. */
    public void show() {
        if (singleUseId != null && hasFired(activity, singleUseId)) return;
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                if (getParent() == null) decor.addView(MaterialShowcaseView.this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                for (IShowcaseListener listener : new ArrayList<>(listeners)) listener.onShowcaseDisplayed(MaterialShowcaseView.this);
            }
        }, delay);
    }

    private void hide() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        if (singleUseId != null) setFired(activity, singleUseId);
        for (IShowcaseListener listener : new ArrayList<>(listeners)) listener.onShowcaseDismissed(this);
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(int resId) {
            return setDismissText(activity.getString(resId));
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissButton.setText(text);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setDismissTextColor(int color) {
            view.dismissButton.setTextColor(color);
            return this;
        }

        public Builder setContentText(int resId) {
            return setContentText(activity.getString(resId));
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setContentTextColor(int color) {
            view.contentView.setTextColor(color);
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            view.titleView.setText(text);
            view.titleView.setVisibility(VISIBLE);
            return this;
        }

        public Builder setTitleTextColor(int color) {
            view.titleView.setTextColor(color);
            return this;
        }

        public Builder setSkipText(int resId) {
            view.skipButton.setText(resId);
            view.skipButton.setVisibility(VISIBLE);
            return this;
        }

        /**
         * Sets a flag that nothing in this stub reads, so no circle is drawn, unlike the library,
         * where it draws a circular highlight around the target.
         */
        public Builder withCircleShape() {
            view.circleShape = true;
            return this;
        }

        /**
         * The padding is stored but never read here, whereas the library uses it as the gap
         * between the target and the highlight shape drawn around it.
         */
        public Builder setShapePadding(int padding) {
            view.shapePadding = padding;
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.setBackgroundColor(colour);
            return this;
        }

        public Builder setDelay(int delay) {
            view.delay = delay;
            return this;
        }

        public Builder singleUse(String showcaseId) {
            view.singleUseId = showcaseId;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.addListener(listener);
            return this;
        }

        /**
         * Only sets a flag that this stub never reads, so the overlay goes on the decor view the
         * same way either way, while the library uses this setting to draw over the navigation
         * bar.
         */
        public Builder renderOverNavigationBar() {
            view.renderOverNavigationBar = true;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            view.show();
            return view;
        }
    }
}
