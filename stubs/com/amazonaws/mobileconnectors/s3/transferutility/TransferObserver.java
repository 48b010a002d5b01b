package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the S3 transfer observer (com.amazonaws:aws-android-sdk-s3): reports one upload of
 * TransferUtility to its listener on the main thread, also when the listener is set after the
 * upload has ended.
 */
public class TransferObserver {

    private final int id;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TransferListener listener;
    private TransferState state = TransferState.IN_PROGRESS;
    private long bytesTotal;
    private Exception error;

    TransferObserver(int id) {
        this.id = id;
    }

    public synchronized void setTransferListener(TransferListener listener) {
        this.listener = listener;
        if (state != TransferState.IN_PROGRESS) report(listener);
    }

    synchronized void finish(TransferState state, long bytesTotal, Exception error) {
        this.state = state;
        this.bytesTotal = bytesTotal;
        this.error = error;
        if (listener != null) report(listener);
    }

    private void report(final TransferListener to) {
        final TransferState state = this.state;
        final long bytes = bytesTotal;
        final Exception error = this.error;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) to.onError(id, error);
                else to.onProgressChanged(id, bytes, bytes);
                to.onStateChanged(id, state);
            }
        });
    }
}
