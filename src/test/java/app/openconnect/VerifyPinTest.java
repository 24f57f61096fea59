/*
 * Robolectric tests of the PIN check against a local MockWebServer. Each test queues one reply,
 * stores the server's address as "cp_url", submits a nine-digit PIN and waits for the dialog that
 * reports the outcome. They cover the request's content, a refusal, an expired PIN, an error
 * status, an unreachable address and the adapter's skipping of failed addresses. Reply fields are
 * Base64-encoded because the app decodes them.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The PIN server is played by MockWebServer on 127.0.0.1, pointed at through "cp_url". */
@RunWith(RobolectricTestRunner.class)
public class VerifyPinTest {
    private final MockWebServer server = new MockWebServer();
    private MyVpnApp app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port; server.url later reports the real one.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        app = (MyVpnApp) RuntimeEnvironment.getApplication();
        prefs = app.getApp_preference();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static String base64(String text) {
        // The standard encoder adds no line breaks, and Android's Base64.DEFAULT decoding accepts
        // its output.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private LoginActivity submitPin(String cpUrl) {
        prefs.edit().putString("cp_url", cpUrl).commit();
        LoginActivity activity = LoginActivityTest.startLogin();
        activity.editpin.setText("123456789");
        activity.btnenter.performClick();
        return activity;
    }

    /** Idles the main looper until a dialog is up (bounded in time): the answer has arrived. */
    private static String awaitDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Retrofit's callbacks are posted to the main looper, which under Robolectric runs queued
        // work only when idled. The sleep gives the network thread time to answer.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * The reply is queued first so it is ready when the request arrives; server.url("/") is the
     * server's root URL on its chosen port.
     */
    private LoginActivity answer(MockResponse response) {
        server.enqueue(response);
        return submitPin(server.url("/").toString());
    }

    @Test
    public void requestCarriesThePinAndDeviceDetails() throws Exception {
        answer(new MockResponse().setBody("{\"authenticated\":\"" + base64("Invalid Pin") + "\"}"));
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/getinfo", request.getRequestUrl().encodedPath());
        // The MIME decoder is used because the encoded value may contain line breaks, which the
        // basic decoder rejects.
        String json = new String(Base64.getMimeDecoder().decode(request.getRequestUrl().queryParameter("vacations")),
                StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"pin\":\"123456789\""));
        assertTrue(json, json.contains("\"os_type\":\"android\""));
        assertTrue(json, json.contains("\"unique_no\":\"" + MyVpnApp.UniqueDeviceId(app.getString(R.string.searial_no)) + "\""));
        // Checking the four fields as one run also fixes their order and adjacency in the JSON.
        assertTrue(json, json.contains("\"version\":\"1.2\",\"app_id\":\"1\",\"appname\":\"Nimbus VPN\",\"reset\":\"0\""));
    }

    @Test
    public void refusalShowsTheDecodedMessage() throws Exception {
        // The flag starts as true and is read with default true, so the assertion below passes
        // only if the refusal stored false.
        prefs.edit().putBoolean("login", true).commit();
        LoginActivity activity = answer(new MockResponse().setBody("{\"authenticated\":\"" + base64("Invalid Pin") + "\"}"));
        assertEquals("Invalid Pin", awaitDialog());
        assertEquals("Invalid Pin", activity.statustextview.getText().toString());
        assertFalse(prefs.getBoolean("login", true));
        assertTrue(activity.btnenter.isEnabled());
        assertFalse(activity.hud.isShowing());
        // With the HUD closed the progress loop ends: nothing is left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void expiredPinIsSavedAndNotLetIn() throws Exception {
        LoginActivity activity = answer(new MockResponse().setBody("{\"authenticated\":\"" + base64("Authenticated")
                + "\",\"expiry\":\"2020-01-01\"}"));
        assertTrue(awaitDialog().contains("expired"));
        assertEquals("Pin Expired, Please contact your provider to recharge Pin", activity.statustextview.getText().toString());
        // The expiry lies before today, so the negative day count is clamped to "0".
        assertEquals("0", prefs.getString("diffdays", null));
        assertEquals("2020-01-01", prefs.getString("expiry", null));
        assertEquals("123456789", prefs.getString("pin", null));
        // Both flags are read with default true, so these assertions pass only if false was
        // written.
        assertFalse(prefs.getBoolean("vpn", true));
        assertFalse(prefs.getBoolean("autologin", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void answerWithoutBodyAsksToContactSupport() throws Exception {
        LoginActivity activity = answer(new MockResponse().setResponseCode(500));
        // A 500 reply carries no body to parse, and the dialog reports its own code 400, not the
        // server's status.
        assertEquals("400 Please contact support", awaitDialog());
        assertEquals("", activity.statustextview.getText().toString());
    }

    @Test
    public void noAnswerFallsThroughTheListThenGivesUpAndClearsFailedAddresses() throws Exception {
        // Binding port 0 and then closing the socket yields a local address that refuses
        // connections.
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        LoginActivity activity = submitPin(closed);
        String message = awaitDialog();
        assertTrue(message, message.startsWith("401(") && message.contains("Please Contact Service Provider"));
        // After the failure, cp_url is reset to the first listed address, and the closed address
        // is no longer kept as failed.
        assertEquals(app.getResources().getStringArray(R.array.base_url)[0], prefs.getString("cp_url", null));
        assertEquals("", activity.statustextview.getText().toString());
        assertFalse(prefs.contains(closed));
    }

    @Test
    public void adapterSkipsAddressesStoredAsFailed() {
        String[] list = app.getResources().getStringArray(R.array.base_url);
        // An address stored under itself is the marker that InitializeRetroAdapter treats as
        // failed.
        prefs.edit().putString(list[0], list[0]).commit();
        app.InitializeRetroAdapter(app, list[0]);
        assertEquals(list[1], app.getCurrent_dynamicip());
        // Retrofit normalizes a base with no path so that it ends in a slash, hence the added "/".
        assertEquals(list[1] + "/", app.getRetrofit().baseUrl().toString());
    }
}
