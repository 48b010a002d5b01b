package com.stepstone.stepper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;

/**
 * Stand-in for the stepstone stepper's StepperLayout (com.stepstone.stepper:material-stepper, which
 * no registry here serves): a row of step titles (the current one in bold), the current step's
 * fragment, and Back and Next (Complete on the last step) buttons. Next asks the step to verify
 * itself; a blocking step then decides when to go on through the callback it is given.
 */
public class StepperLayout extends LinearLayout {

    /** What the stepper tells its host. */
    public interface StepperListener {
        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    public class OnNextClickedCallback {
        public void goToNextStep() {
            select(current + 1);
        }
    }

    public class OnCompleteClickedCallback {
        public void complete() {
            if (listener != null) listener.onCompleted(nextButton);
        }
    }

    public class OnBackClickedCallback {
        public void goToPrevStep() {
            select(current - 1);
        }
    }

    private final LinearLayout titles;
    private final FrameLayout content;
    private final Button backButton, nextButton;
    private AbstractFragmentStepAdapter adapter;
    private StepperListener listener;
    private Step step;
    private int current;

    public StepperLayout(Context context) {
        this(context, null);
    }

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titles = new LinearLayout(context);
        addView(titles, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content = new FrameLayout(context);
        content.setId(View.generateViewId());
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(context);
        backButton = new Button(context);
        // Back shows on every step in this stub, while the library hides it on the first step
        // unless asked to show it.
        backButton.setText("Back");
        nextButton = new Button(context);
        buttons.addView(backButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(nextButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });
    }

    public void setListener(StepperListener listener) {
        this.listener = listener;
    }

    /** Shows the adapter's first step. */
    public void setAdapter(AbstractFragmentStepAdapter adapter) {
        this.adapter = adapter;
        titles.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = new TextView(getContext());
            title.setText(adapter.getViewModel(i).getTitle());
            title.setPadding(16, 16, 16, 16);
            titles.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        select(0);
    }

    private void select(int position) {
        if (position < 0 || position >= adapter.getCount()) return;
        current = position;
        // Each move makes a new fragment, so a step revisited by Back starts fresh, while the
        // library's pager keeps the fragments it has made.
        step = adapter.createStep(position);
        adapter.getFragmentManager().beginTransaction().replace(content.getId(), (Fragment) step).commit();
        for (int i = 0; i < titles.getChildCount(); i++) {
            ((TextView) titles.getChildAt(i)).setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        nextButton.setText(position == adapter.getCount() - 1 ? "Complete" : "Next");
        final Step selected = step;
        post(new Runnable() {
            @Override
            public void run() {
                if (selected == step) selected.onSelected();
            }
        });
        if (listener != null) listener.onStepSelected(position);
    }

    private void next() {
        VerificationError error = step.verifyStep();
        if (error != null) {
            step.onError(error);
            if (listener != null) listener.onError(error);
            return;
        }
        boolean last = current == adapter.getCount() - 1;
        if (step instanceof BlockingStep) {
            if (last) ((BlockingStep) step).onCompleteClicked(new OnCompleteClickedCallback());
            else ((BlockingStep) step).onNextClicked(new OnNextClickedCallback());
        } else if (last) {
            new OnCompleteClickedCallback().complete();
        } else {
            select(current + 1);
        }
    }

    private void back() {
        if (current == 0) {
            if (listener != null) listener.onReturn();
        } else if (step instanceof BlockingStep) {
            ((BlockingStep) step).onBackClicked(new OnBackClickedCallback());
        } else {
            select(current - 1);
        }
    }
}
