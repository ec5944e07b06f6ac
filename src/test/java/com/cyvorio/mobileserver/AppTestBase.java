package com.cyvorio.mobileserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the server stand-in on a free loopback port and points the app's base URL at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0, "stubs/server/seed.json");
        ProcessOrganizerApplication.setBaseURL("http://127.0.0.1:" + server.getPort());
        ProcessOrganizerApplication.setToken(null);
        ProcessOrganizerApplication.setSecurityClient(null);
        JobListActivity.previousLocation = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in to the server stand-in as the launcher would and keeps the token and client. */
    protected String logIn(String user, int securityClientId) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                ProcessOrganizerApplication.getBaseURL() + "/users/logon").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("username=" + user + "&password=secret&appversion=30&securityclientid=" + securityClientId).getBytes());
        String token = new String(c.getInputStream().readAllBytes());
        com.cyvorio.mobileserver.data.MBSecurityClient client = new com.cyvorio.mobileserver.data.MBSecurityClient();
        client.setSecurityClientId(securityClientId);
        client.setGpsLimit(500.0);
        client.setGpsAccuracy(50.0);
        ProcessOrganizerApplication.setToken(token);
        ProcessOrganizerApplication.setSecurityClient(client);
        return token;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
