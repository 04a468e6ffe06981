package com.hj.app;

import appserver.AppServer;

/**
 * The one server replacement of a test run, on loopback; ApiClient reads its address from
 * api.base.url, so it starts before any test touches ApiClient.
 */
public final class TestSupport {

    private static AppServer server;

    private TestSupport() {
    }

    public static synchronized AppServer server() {
        if (server == null) {
            server = AppServer.start();
        }
        return server;
    }
}
