package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the AWS Kinesis recorder (com.amazonaws:aws-android-sdk-kinesis), which no registry
 * here serves; the Kinesis service can't be had. Each saved record is a file under
 * directory/pending/STREAM/; submitAllRecords hands them on by moving them to
 * directory/submitted/STREAM/, where the records that would have been sent can be seen.
 */
public class KinesisRecorder {

    private static final long DISK_BYTE_LIMIT = 5 * 1024 * 1024;

    private final File pending;
    private final File submitted;
    private long counter;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        pending = new File(directory, "pending");
        submitted = new File(directory, "submitted");
    }

    public synchronized void saveRecord(byte[] data, String streamName) {
        File stream = new File(pending, streamName);
        stream.mkdirs();
        File record = new File(stream, System.currentTimeMillis() + "-" + (counter++) + ".json");
        try (FileOutputStream out = new FileOutputStream(record)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException("could not save the record in " + stream, e);
        }
    }

    public synchronized void submitAllRecords() {
        File[] streams = pending.listFiles();
        if (streams == null) return;
        for (File stream : streams) {
            File target = new File(submitted, stream.getName());
            target.mkdirs();
            File[] records = stream.listFiles();
            if (records == null) continue;
            for (File record : records) record.renameTo(new File(target, record.getName()));
        }
    }

    public synchronized long getDiskBytesUsed() {
        long used = 0;
        File[] streams = pending.listFiles();
        if (streams == null) return 0;
        for (File stream : streams) {
            File[] records = stream.listFiles();
            if (records != null) for (File record : records) used += record.length();
        }
        return used;
    }

    public long getDiskByteLimit() {
        return DISK_BYTE_LIMIT;
    }
}
