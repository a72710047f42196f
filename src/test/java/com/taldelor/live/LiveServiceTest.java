package com.taldelor.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.stub.LiveService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in live service for each test, with room "room1" that holds token "tok-a".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveServiceTest {
    protected LiveService service;
    protected LiveService.Room room;

    @Before
    public void startService() throws Exception {
        // A fresh service per test, so rooms and tokens don't carry over.
        service = LiveService.start();
        room = service.addRoom("room1").addToken("tok-a", "alice", "Alice");
        // Points the classes under test at this service.
        GLConfig.setServiceUrl(service.getUrl());
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Callbacks are posted to the paused main looper and run only when it is idled; the
            // sleep lets network threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
