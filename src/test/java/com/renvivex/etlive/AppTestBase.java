package com.renvivex.etlive;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.IOException;

import backend.BackendServer;

/**
 * A test class of the launched app: the local backend runs, and the app's URLs point at it, from
 * before Robolectric creates the application for the class's first test to the class's end.
 */
public abstract class AppTestBase {

    protected static BackendServer server;

    @BeforeClass
    public static void startBackend() throws IOException {
        server = AppHarness.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }
}
