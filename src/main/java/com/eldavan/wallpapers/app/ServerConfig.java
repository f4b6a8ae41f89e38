/*
 * Static, mutable settings shared across the app with no locking. bucketName is paired with
 * s3Client for listings, plain object URLs and presigned URLs. configureRegion replaces
 * regionName, region and s3Client together.
 */
package com.eldavan.wallpapers.app;

import com.amazonaws.services.s3.AmazonS3Client;

/**
 * Where the content comes from: the storage bucket, its region and client, the server origin and
 * the content language picked at start-up.
 */
public final class ServerConfig {

    /**
     * "en", "ru" or "tr", set from the system language by SplashActivity.
     */
    public static String language = "en";

    /**
     * Name of the storage provider, replaced by the origin file when it can be read.
     */
    public static String serverOrigin = "AmazonS3";

    public static String bucketName = "eldavan-wallpapers";

    /**
     * A region constant such as "EU_CENTRAL_1"; region is its endpoint form "eu-central-1". Both
     * stay null until configureRegion runs.
     */
    public static String regionName;
    public static String region;

    /**
     * Null until configureRegion runs; ImageLoader and createPresignedUrl dereference it.
     */
    public static AmazonS3Client s3Client;

    private ServerConfig() {
    }
}
