package com.stepstone.stepper;

/** Stand-in for the stepstone stepper's VerificationError (not served): why a step may not be left. */
public class VerificationError {

    private final String errorMessage;

    public VerificationError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
