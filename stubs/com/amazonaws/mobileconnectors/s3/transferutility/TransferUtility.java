package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the S3 TransferUtility (com.amazonaws:aws-android-sdk-s3); the S3 service can't be
 * had here. An upload copies the file, on a thread of its own, to FILES_DIR/s3/BUCKET/KEY of the
 * app, where what was uploaded can be seen, and reports COMPLETED (or FAILED with the error).
 */
public class TransferUtility {

    private static final AtomicInteger ids = new AtomicInteger();

    private final AmazonS3Client s3;
    private final File root;

    public TransferUtility(AmazonS3Client s3, Context context) {
        this.s3 = s3;
        this.root = new File(context.getFilesDir(), "s3");
    }

    public TransferObserver upload(String bucket, String key, final File file) {
        final TransferObserver observer = new TransferObserver(ids.incrementAndGet());
        final File target = new File(new File(root, bucket), key);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    target.getParentFile().mkdirs();
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    observer.finish(TransferState.COMPLETED, target.length(), null);
                } catch (IOException e) {
                    observer.finish(TransferState.FAILED, 0, e);
                }
            }
        }, "s3-upload").start();
        return observer;
    }
}
