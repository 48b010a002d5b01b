package com.stepstone.stepper;

/** Stand-in for the stepstone stepper's BlockingStep (not served): a step that decides when the StepperLayout moves on. */
public interface BlockingStep extends Step {

    void onNextClicked(StepperLayout.OnNextClickedCallback callback);

    void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback);

    void onBackClicked(StepperLayout.OnBackClickedCallback callback);
}
