package com.stepstone.stepper;

/** Stand-in for the stepstone stepper's Step (com.stepstone.stepper:material-stepper, not served): a fragment shown as one step of a StepperLayout. */
public interface Step {

    /** Null when the step may be left forward, else the error to show. */
    VerificationError verifyStep();

    void onSelected();

    void onError(VerificationError error);
}
