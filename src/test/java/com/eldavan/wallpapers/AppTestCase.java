/*
 * Before each test, static app state is reset and a new bucket is built in a temporary folder and
 * served. After each test, the server is stopped.
 */
package com.eldavan.wallpapers;

import com.amazonaws.services.s3.LocalStorageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A fresh app with the storage stand-in serving the test's own bucket (TestBucket.standard).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    TestBucket bucket;
    LocalStorageServer server;

    @Before
    public void serveBucket() throws Exception {
        AppHost.reset();
        bucket = TestBucket.standard(folder.newFolder("bucket"));
        // serve also updates storage.endpoint, so the app each test starts reads this bucket.
        server = AppHost.serve(bucket.root);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
