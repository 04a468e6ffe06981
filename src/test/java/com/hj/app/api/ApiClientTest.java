/*
 * Drives ApiClient end to end under Robolectric and checks what its ResponseCallback receives.
 * Each reply becomes "success:message" and goes onto a one-slot queue, which the test polls with a
 * ten-second limit, since the callback may run on another thread. The first case goes through the
 * server that TestSupport provides. The second uses a local MockWebServer that serves an encrypted
 * body and then a plain one.
 */
package com.hj.app.api;

import static org.junit.Assert.assertEquals;

import com.hj.app.TestSupport;
import com.hj.app.common.XorCipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /**
     * Holds one reply, and add throws when the queue is full, so each request's reply must be
     * polled before the next request is sent.
     */
    private final BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);

    private final ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onResponseResult(boolean success, String message) {
            replies.add(success + ":" + message);
        }
    };

    @Test
    public void serverReadsTheFormInsideQ() throws Exception {
        new ApiClient(RuntimeEnvironment.getApplication()).requestBlockCheck(callback);
        assertEquals("true:{\"result\":\"success\"}", replies.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void base64RepliesAreDecryptedAndPlainOnesReadAsTheyAre() throws Exception {
        MockWebServer web = new MockWebServer();
        // Binds to loopback on port 0, so the system picks a free port, and web.url then gives the
        // real address.
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            ApiClient client = new ApiClient(RuntimeEnvironment.getApplication());
            web.enqueue(new MockResponse().setBody(XorCipher.encrypt("{\"result\":\"success\"}")));
            web.enqueue(new MockResponse().setBody("{\"result\":\"fail\"}"));
            // Each call takes the next enqueued body: the encrypted one first, then the plain one.
            client.sendRequest(web.url("/").toString(), new FormBody.Builder().add("q", "").build(), callback);
            assertEquals("true:{\"result\":\"success\"}", replies.poll(10, TimeUnit.SECONDS));
            client.sendRequest(web.url("/").toString(), new FormBody.Builder().add("q", "").build(), callback);
            // The flag is true even for a "fail" result, so it reports that the reply was read and
            // leaves the result field to the reader.
            assertEquals("true:{\"result\":\"fail\"}", replies.poll(10, TimeUnit.SECONDS));
        } finally {
            web.shutdown();
        }
    }
}
