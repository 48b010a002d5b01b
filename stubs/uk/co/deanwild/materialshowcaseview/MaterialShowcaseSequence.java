package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MaterialShowcaseView's MaterialShowcaseSequence (uk.co.deanwild:materialshowcaseview,
 * not served): shows its showcases one after the other, each when the one before is dismissed, and
 * only until the sequence has once been seen to its end (or skipped), as its id records.
 */
public class MaterialShowcaseSequence implements IShowcaseListener {

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private OnSequenceItemDismissedListener dismissedListener;
    private int position;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        if (config != null) view.configure(config);
        view.addListener(this);
        items.add(view);
        return this;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        dismissedListener = listener;
    }

    public void start() {
        if (MaterialShowcaseView.hasFired(activity, "sequence_" + sequenceId) || items.isEmpty()) return;
        position = 0;
        items.get(0).show();
    }

    @Override
    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
    }

    @Override
    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
        if (dismissedListener != null) dismissedListener.onDismiss(showcaseView, position);
        position++;
        if (position < items.size() && !showcaseView.wasSkipped()) {
            items.get(position).show();
        } else {
            MaterialShowcaseView.setFired(activity, "sequence_" + sequenceId);
        }
    }
}
