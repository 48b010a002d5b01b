package com.amazonaws.mobileconnectors.s3.transferutility;

/** Stand-in for the S3 transfer states (com.amazonaws:aws-android-sdk-s3) that TransferUtility reports. */
public enum TransferState {
    IN_PROGRESS, COMPLETED, CANCELED, FAILED
}
