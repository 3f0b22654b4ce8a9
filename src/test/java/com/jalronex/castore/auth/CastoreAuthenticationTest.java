package com.jalronex.castore.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import stub.CastoreServer;

@RunWith(RobolectricTestRunner.class)
public class CastoreAuthenticationTest {
    private static final CastoreServer SERVER = startServer();

    private Activity activity;
    private final List<Intent> received = new ArrayList<>();

    private static CastoreServer startServer() {
        try {
            CastoreServer server = new CastoreServer(0);
            System.setProperty("castore.url", server.url()); // read when CastoreAuthentication loads
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        IntentFilter filter = new IntentFilter(CastoreAuthentication.CASTORE_ACTION_AUTHENTICATION);
        filter.addAction(CastoreAuthentication.CASTORE_ACTION_DECONNECTE);
        filter.addAction(CastoreAuthentication.CASTORE_ACTION_SESSION_EXPIRED);
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Signs in as the given login, playing the browser on the page the dialog's WebView is given. */
    private CastoreAuthentication signIn(String login, int sessionDelay, boolean fullscreen) throws Exception {
        CastoreAuthentication auth = new CastoreAuthentication(activity, "app-key", "app-secret", sessionDelay);
        auth.authenticate("Castore", "Please wait", fullscreen);
        LoginCastoreDialog dialog = auth.mLoginCastoreDialog;
        waitFor(() -> shadowOf(dialog.wv).getLastLoadedUrl() != null, 10);

        HttpURLConnection page = open(shadowOf(dialog.wv).getLastLoadedUrl() + "&login=" + login);
        String callback = page.getHeaderField("Location");
        WebViewClient client = shadowOf(dialog.wv).getWebViewClient();
        client.onReceivedError(dialog.wv, WebViewClient.ERROR_HOST_LOOKUP, "host not found", callback);
        waitFor(() -> received(CastoreAuthentication.CASTORE_ACTION_AUTHENTICATION) != null, 10);
        return auth;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.getResponseCode();
        return c;
    }

    private Intent received(String action) {
        for (Intent i : received) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private List<ShadowApplication.Wrapper> callbackReceivers() {
        List<ShadowApplication.Wrapper> found = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(CastoreAuthentication.CASTORE_ACTION_AUTH_CALLBACK)) {
                found.add(w);
            }
        }
        return found;
    }

    private static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static int sessionStatus(String accessToken) throws IOException {
        return open(SERVER.url() + "castore-data-provider/rest/V1/session?oauth_consumer_key=k&oauth_signature=s&oauth_token="
                + accessToken).getResponseCode();
    }

    @Test
    public void signInBroadcastsTheUserAndDismissesTheDialog() throws Exception {
        CastoreAuthentication auth = signIn("alice", 0, true);

        assertEquals("alice", received(CastoreAuthentication.CASTORE_ACTION_AUTHENTICATION)
                .getStringExtra(CastoreAuthentication.CASTORE_EXTRA_USER_ID));
        assertTrue(auth.mLoginCastoreDialog instanceof LoginCastoreFullDialog);
        assertFalse(auth.mLoginCastoreDialog.isShowing());
    }

    @Test
    public void signedGetRequestReturnsTheUsersAnswer() throws Exception {
        CastoreAuthentication auth = signIn("bob", 0, false);

        assertEquals("{\"id\":\"bob\"}", auth.makeGetRequestOnCastore(SERVER.url() + "castore-data-provider/rest/V1/session"));
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() throws Exception {
        CastoreAuthentication auth = signIn("carol", 0, false);
        String accessToken = auth.mTokenSession.oAuthToken;

        auth.logout();
        waitFor(() -> received(CastoreAuthentication.CASTORE_ACTION_DECONNECTE) != null, 10);

        assertEquals(401, sessionStatus(accessToken));
        assertFalse(auth.mLoginCastoreDialog.isShowing());
        assertNull(auth.mTimeInvalidateSession);
    }

    @Test
    public void authenticatingAgainLeavesOneCallbackReceiverOfTheAppOnly() throws Exception {
        CastoreAuthentication auth = new CastoreAuthentication(activity, "app-key", "app-secret", 0);
        auth.authenticate("Castore", "Please wait", false);
        LoginCastoreDialog first = auth.mLoginCastoreDialog;
        auth.authenticate("Castore", "Please wait", false);

        assertEquals(1, callbackReceivers().size());
        assertEquals(Context.RECEIVER_NOT_EXPORTED, callbackReceivers().get(0).flags & Context.RECEIVER_NOT_EXPORTED);
        assertFalse(first.isShowing());
    }

    @Test
    public void refusedTokensCloseTheDialog() throws Exception {
        // no request token: the server refuses an app without a key
        CastoreAuthentication noKey = new CastoreAuthentication(activity, null, "app-secret", 0);
        noKey.authenticate("Castore", "Please wait", false);
        waitFor(() -> !noKey.mLoginCastoreDialog.isShowing(), 10);
        assertTrue(callbackReceivers().isEmpty());

        // no access token: the server refuses the verifier
        CastoreAuthentication auth = new CastoreAuthentication(activity, "app-key", "app-secret", 0);
        auth.authenticate("Castore", "Please wait", false);
        LoginCastoreDialog dialog = auth.mLoginCastoreDialog;
        waitFor(() -> shadowOf(dialog.wv).getLastLoadedUrl() != null, 10);
        shadowOf(dialog.wv).getWebViewClient().onReceivedError(dialog.wv, WebViewClient.ERROR_HOST_LOOKUP, "host not found",
                CastoreAuthentication.CASTORE_ACTION_AUTH_CALLBACK + "?oauth_token=" + auth.mTokenSession.mToken + "&oauth_verifier=wrong");
        waitFor(() -> !dialog.isShowing(), 10);
        assertNull(received(CastoreAuthentication.CASTORE_ACTION_AUTHENTICATION));
    }

    @Test
    public void sessionExpiresAfterTheDelay() throws Exception {
        CastoreAuthentication auth = signIn("dave", 1, false);
        String accessToken = auth.mTokenSession.oAuthToken;
        assertEquals(200, sessionStatus(accessToken));

        waitFor(() -> received(CastoreAuthentication.CASTORE_ACTION_SESSION_EXPIRED) != null, 75);

        assertEquals(401, sessionStatus(accessToken));
    }
}
