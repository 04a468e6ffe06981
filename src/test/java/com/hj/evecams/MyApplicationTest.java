/*
 * A Robolectric test that the crash reporter MyApplication installs in onCreate sends the crash
 * log to the server before it passes the crash on to the handler that was in place before it. The
 * test puts its own handler first, as the platform's; that handler snapshots the server's records
 * at the moment it is called; then it restores the original handler and checks the snapshot.
 */
package com.hj.evecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hj.app.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Rule
    public final TestSupport app = new TestSupport();

    @Test
    public void crashIsReportedBeforeThePreviousHandlerEndsTheProcess() throws Exception {
        // Kept so the test can put the JVM's own handler back; leaving the test handler in place
        // would affect every later test.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Map<String, String>> atExit = new ArrayList<>();
        // The platform's handler, which ends the process: what has the server got by then?
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // A thread left from an earlier test may crash meanwhile (and be reported too): only this crash counts.
                if (!"boom".equals(e.getMessage())) return;
                for (Map<String, String> r : app.server().records()) {
                    if (String.valueOf(r.get("log")).contains("IllegalStateException: boom")) atExit.add(r);
                }
            }
        });
        ((MyApplication) app.context()).onCreate(); // the process starts, the app's reporter goes in front
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        crashing.start();
        // join returns only after the uncaught-exception chain has run on the crashing thread, so
        // atExit is complete by the next line.
        crashing.join();
        Thread.setDefaultUncaughtExceptionHandler(original);
        // Exactly one matching record: the log was sent once, and it was sent before the previous
        // handler ran.
        assertEquals(1, atExit.size());
        assertEquals("sendCrashLog.php", atExit.get(0).get("php"));
        assertEquals(app.myId(), atExit.get(0).get("id"));
        assertTrue(atExit.get(0).get("log").contains("IllegalStateException: boom"));
    }
}
