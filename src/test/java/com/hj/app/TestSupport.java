package com.hj.app;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockWebServer;

/**
 * The one HTTP server of a test run, on loopback; ApiClient reads its address from api.base.url,
 * so it starts before any test touches ApiClient.
 */
public final class TestSupport {

    private static MockWebServer server;

    private TestSupport() {
    }

    public static synchronized MockWebServer server() throws IOException {
        if (server == null) {
            server = new MockWebServer();
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            System.setProperty("api.base.url", server.url("/api/").toString());
        }
        return server;
    }
}
