/*
 * Static helpers around the storage client held in ServerConfig. configureRegion turns the region
 * stored in the "sharedREGION" preferences into endpoint form and builds a new client.
 * createPresignedUrl signs with that client, so it needs configureRegion to have run first.
 * selectFastestRegion probes on its own thread, commits the winner and calls configureRegion
 * again, so later calls use the new region.
 */
package com.eldavan.wallpapers.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Network check, storage client set-up for the stored region, presigned URLs and the probe that
 * picks the fastest region.
 */
public final class CloudStorageApp {

    /**
     * Candidate regions; the first one is used until a probe has stored the fastest.
     */
    static final String[] REGIONS = {"EU_CENTRAL_1", "US_EAST_1", "AP_SOUTHEAST_1"};

    /**
     * Presigned URLs stay valid for one hour.
     */
    private static final long URL_LIFETIME = 60 * 60 * 1000;

    private CloudStorageApp() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when the service is missing, when no network is active, or when the active one is
        // not yet connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sets up the storage client for the region stored under "regionLocation".
     */
    public static void configureRegion(Context context) {
        String regionName = context.getSharedPreferences("sharedREGION", Context.MODE_PRIVATE)
                .getString("regionLocation", REGIONS[0]);
        // The three ServerConfig fields are replaced together, so after this call the name,
        // endpoint and client describe the same region.
        ServerConfig.regionName = regionName;
        ServerConfig.region = endpointName(regionName);
        ServerConfig.s3Client = new AmazonS3Client(ServerConfig.region);
    }

    public static URL createPresignedUrl(String key) {
        // The expiry is an absolute time: the current time plus 3,600,000 ms.
        return ServerConfig.s3Client.generatePresignedUrl(ServerConfig.bucketName, key,
                new Date(new Date().getTime() + URL_LIFETIME));
    }

    /**
     * Times one small listing in each candidate region off the main thread, stores the fastest
     * region with the flag of the current origin and the date of the probe, then configures it.
     * Regions that cannot be reached are left out; when none answers nothing is stored.
     */
    public static void selectFastestRegion(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fastest = null;
                // Starting at Long.MAX_VALUE lets the first region that answers win the first
                // comparison.
                long fastestTime = Long.MAX_VALUE;
                for (String regionName : REGIONS) {
                    ListObjectsRequest request = new ListObjectsRequest();
                    request.e = ServerConfig.bucketName;
                    request.f = "navigationphotolastupdated/";
                    request.h = "/";
                    // The timing covers building the client as well as the listing. nanoTime is
                    // used because it does not follow wall-clock changes.
                    long start = System.nanoTime();
                    try {
                        new AmazonS3Client(endpointName(regionName)).a(request);
                    } catch (AmazonClientException e) {
                        // A failing region is skipped before its time is compared, so it cannot be
                        // chosen.
                        continue;
                    }
                    long time = System.nanoTime() - start;
                    // The strict comparison keeps the earlier entry of REGIONS on a tie.
                    if (time < fastestTime) {
                        fastestTime = time;
                        fastest = regionName;
                    }
                }
                if (fastest == null) {
                    return;
                }
                SharedPreferences.Editor editor = context.getSharedPreferences("sharedREGION", Context.MODE_PRIVATE).edit();
                editor.putString("regionLocation", fastest);
                // Which flag is written depends on serverOrigin: "regionSetted_A" when it contains
                // "AmazonS3", otherwise "regionSetted_D".
                editor.putBoolean(ServerConfig.serverOrigin.contains("AmazonS3") ? "regionSetted_A" : "regionSetted_D", true);
                // commit writes synchronously, which suits this background thread and ensures
                // configureRegion below reads the new value.
                editor.commit();
                // Locale.US keeps the yyyy-MM-dd digits in ASCII whatever the device language.
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                context.getSharedPreferences("latency-updated", Context.MODE_PRIVATE).edit()
                        .putString("latencyUpdate", today).commit();
                configureRegion(context);
            }
        }).start();
    }

    /**
     * "EU_CENTRAL_1" becomes "eu-central-1".
     */
    private static String endpointName(String regionName) {
        return regionName.toLowerCase(Locale.US).replace("_", "-");
    }
}
