/*
 * Gives each test a fresh server on its own port, resets the app's static login state and the job
 * list's remembered fix, and stops the server afterwards. Subclasses log in through the server's
 * logon endpoint with logIn, find and press login and alert dialogs through Robolectric's list of
 * shown dialogs, and use waitFor to run the main looper while background requests finish. The base
 * URL, token, security client and previous location are all static, so startServer has to reset
 * them before each test or one test's login and fix would carry into the next.
 */
package com.cyvorio.mobileserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.cyvorio.mobileserver.data.MBSecurityClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the server stand-in on a free loopback port and points the app's base URL at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Made anew before every test; subclasses read what it recorded, change its settings, and stop
     * and restart it.
     */
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0, "stubs/server/seed.json");
        // The base URL is built from getPort rather than from the 0 passed in, because the port is
        // only known once the server exists.
        ProcessOrganizerApplication.setBaseURL("http://127.0.0.1:" + server.getPort());
        // Clearing the token and the security client starts every test logged out; logIn sets both
        // again.
        ProcessOrganizerApplication.setToken(null);
        ProcessOrganizerApplication.setSecurityClient(null);
        // The job list keeps its last fix in a static field, and clearing it means a test that
        // sets no fix really has none, as the no-fix GPS reason test needs.
        JobListActivity.previousLocation = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in to the server stand-in as the launcher would and keeps the token and client. */
    protected String logIn(String user, int securityClientId) throws Exception {
        // Posts form-encoded credentials straight to the logon endpoint and takes the whole
        // response body as the token, so no screen has to be shown to log in.
        HttpURLConnection c = (HttpURLConnection) new URL(
                ProcessOrganizerApplication.getBaseURL() + "/users/logon").openConnection();
        c.setDoOutput(true);
        // appversion=30 is the value tests set minAppVersion back to after forcing Upgrade
        // Required with 31.
        c.getOutputStream().write(("username=" + user + "&password=secret&appversion=30&securityclientid=" + securityClientId).getBytes());
        String token = new String(c.getInputStream().readAllBytes());
        // The client is built here rather than read from the response, and the GPS tests' near and
        // far fixes are judged against its 500 limit and 50 accuracy.
        MBSecurityClient client = new MBSecurityClient();
        client.setSecurityClientId(securityClientId);
        client.setGpsLimit(500.0);
        client.setGpsAccuracy(50.0);
        ProcessOrganizerApplication.setToken(token);
        ProcessOrganizerApplication.setSecurityClient(client);
        return token;
    }

    /**
     * Fills in and submits the login dialog; callers run waitFor afterwards to let the login
     * request finish.
     */
    protected static void typeLogin(Dialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.txtUserName)).setText(user);
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText(password);
        dialog.findViewById(R.id.btnLogon).performClick();
    }

    /** The newest login dialog that is showing, or null. */
    protected static Dialog loginDialog() {
        Dialog found = null;
        // found is overwritten on each match, so the last shown dialog wins, and only a dialog
        // holding the user name field counts as a login dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.txtUserName) != null) found = d;
        }
        return found;
    }

    /** The newest dialog showing with this title, or null. */
    protected static AlertDialog dialogTitled(String title) {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null title into "null", so the equals check cannot throw for
            // untitled dialogs.
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the button's handler posted to the main looper before the caller
        // makes its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep between idles gives work on other threads time to post its results
            // to the main looper.
            Thread.sleep(10);
        }
        // A last idle and check after the loop lets a condition met on the final pass succeed, and
        // turns a timeout into a "timed out" failure instead of a hang.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
