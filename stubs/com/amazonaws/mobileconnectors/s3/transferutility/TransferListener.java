package com.amazonaws.mobileconnectors.s3.transferutility;

/** Stand-in for the S3 transfer listener (com.amazonaws:aws-android-sdk-s3): what a TransferObserver reports to. */
public interface TransferListener {

    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
