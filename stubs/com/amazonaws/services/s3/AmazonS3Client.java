package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;

/**
 * Stand-in for the AWS S3 client (com.amazonaws:aws-android-sdk-s3); the S3 service can't be had
 * here. It holds its credentials and region; TransferUtility keeps the uploads in a local folder.
 */
public class AmazonS3Client {

    private final AWSCredentialsProvider credentialsProvider;
    private Region region;

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public void setRegion(Region region) {
        this.region = region;
    }
}
