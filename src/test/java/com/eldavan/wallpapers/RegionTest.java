/*
 * Checks the first-start region probe. A proxy delays the probe's listing in two regions so that
 * us-east-1 answers first, and the test waits until the probe has stored its date and switched
 * ServerConfig.region. It then checks the stored region keys, and that a presigned URL for that
 * region is accepted while the plain URL for the same key is refused. A second start with another
 * storage origin must set that origin's own flag.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.app.ServerConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The first start probes the storage regions, keeps the fastest and signs its URLs for it.
 */
public class RegionTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Puts a proxy in front of the storage server that answers the probe's listing 400 ms late
     * in eu-central-1 (the first candidate) and 200 ms late in ap-southeast-1.
     */
    private HttpServer slowRegions() throws Exception {
        HttpServer proxy = AppHost.proxy(exchange -> {
            String path = exchange.getRequestURI().toString();
            // The region is the first path segment. Every other region, us-east-1 included, gets
            // no delay and so wins the probe.
            int delay = path.startsWith("/eu-central-1/") ? 400 : path.startsWith("/ap-southeast-1/") ? 200 : 0;
            // Only the listing call whose query holds this prefix is delayed, so the app's other
            // requests keep their speed.
            if (path.contains("prefix=navigationphotolastupdated")) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupt is rethrown as an IOException so the handler ends.
                    throw new IOException(e);
                }
            }
            return false;
        });
        System.setProperty("storage.endpoint", "http://localhost:" + proxy.getAddress().getPort());
        return proxy;
    }

    private static int status(URL url) throws Exception {
        // HttpURLConnection returns a 403 as a code here, not as an exception, so both outcomes
        // can be compared.
        return ((HttpURLConnection) url.openConnection()).getResponseCode();
    }

    @Test
    public void firstStartKeepsTheFastestRegionAndSignsItsUrls() throws Exception {
        HttpServer proxy = slowRegions();
        try {
            AppHost.start();
            SharedPreferences latency = context.getSharedPreferences("latency-updated", 0);
            // The probe stores its date just before it switches the client to the region
            AppHost.waitFor("the region probe", () -> latency.contains("latencyUpdate") && "us-east-1".equals(ServerConfig.region));

            SharedPreferences region = context.getSharedPreferences("sharedREGION", 0);
            // After the probe, regionSetted_A is set and regionSetted_D is still absent.
            assertEquals("US_EAST_1", region.getString("regionLocation", null));
            assertTrue(region.getBoolean("regionSetted_A", false));
            assertFalse(region.contains("regionSetted_D"));
            // Today's date in yyyy-MM-dd, formatted with the US locale so the digits match.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                    latency.getString("latencyUpdate", null));

            String key = "navigationheaderphoto/header.jpg";
            URL signed = CloudStorageApp.createPresignedUrl(key);
            assertTrue(signed.getPath().startsWith("/us-east-1/"));
            assertEquals(200, status(signed));
            // The unsigned URL for the same key is refused, so the 200 above comes from the
            // signature.
            assertEquals(403, status(ServerConfig.s3Client.getUrl(ServerConfig.bucketName, key)));

            // Another storage origin keeps its own flag
            ServerConfig.serverOrigin = "DigitalOcean";
            // Clearing latency-updated removes the stored date; the second start with the new
            // origin is then expected to probe again and set regionSetted_D.
            latency.edit().clear().commit();
            AppHost.start();
            AppHost.waitFor("the second probe", () -> region.getBoolean("regionSetted_D", false));
        } finally {
            proxy.stop(0);
        }
    }
}
