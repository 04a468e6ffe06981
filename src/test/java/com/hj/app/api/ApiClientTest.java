package com.hj.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.hj.app.TestSupport;
import com.hj.app.common.XorCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private final BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);

    private final ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onResponseResult(boolean success, String message) {
            replies.add(success + ":" + message);
        }
    };

    @Test
    public void formTravelsXoredInsideQAndRepliesComeBackReadable() throws Exception {
        MockWebServer server = TestSupport.server();
        server.setDispatcher(new QueueDispatcher());
        ApiClient client = new ApiClient(RuntimeEnvironment.getApplication());

        server.enqueue(new MockResponse().setBody(XorCipher.encrypt("{\"result\":\"success\"}")));
        client.requestBlockCheck(callback);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/accountProc.php", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.startsWith("q="));
        Uri form = Uri.parse("?" + XorCipher.decrypt(Uri.decode(body.substring(2))));
        assertEquals("checkBlock", form.getQueryParameter("type"));
        assertEquals("newevecam", form.getQueryParameter("appid"));
        assertEquals("true:{\"result\":\"success\"}", replies.poll(10, TimeUnit.SECONDS));

        server.enqueue(new MockResponse().setBody("{\"result\":\"fail\"}"));
        client.requestBlockCheck(callback);
        server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("true:{\"result\":\"fail\"}", replies.poll(10, TimeUnit.SECONDS));
    }
}
