package com.jalronex.castore.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginCastoreDialogTest {
    private LoginCastoreDialog dialog;
    private WebViewClient client;
    private final List<Intent> callbacks = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callbacks.add(intent);
            }
        }, new IntentFilter(CastoreAuthentication.CASTORE_ACTION_AUTH_CALLBACK));
        dialog = new LoginCastoreDialog(activity, "Castore", "Please wait");
        client = shadowOf(dialog.wv).getWebViewClient();
    }

    private void fail(String url) {
        client.onReceivedError(dialog.wv, WebViewClient.ERROR_HOST_LOOKUP, "host not found", url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callbackWithVerifierIsBroadcast() {
        fail(CastoreAuthentication.CASTORE_ACTION_AUTH_CALLBACK + "?oauth_token=t1&oauth_verifier=v42");

        assertEquals(1, callbacks.size());
        assertEquals("v42", callbacks.get(0).getStringExtra(CastoreAuthentication.CASTORE_EXTRA_OAUTH_VERIFIER));
    }

    @Test
    public void callbackWithoutVerifierOrOtherPageBroadcastsNothing() {
        fail(CastoreAuthentication.CASTORE_ACTION_AUTH_CALLBACK + "?oauth_token=t1");
        fail("https://example.test/page?a=1&b=2");

        assertTrue(callbacks.isEmpty());
        assertEquals(View.VISIBLE, dialog.ll.getVisibility());
    }

    @Test
    public void waitViewHidesOnceLoadedButStaysOnWicketPages() {
        client.onPageFinished(dialog.wv, "https://example.test/login");
        assertEquals(View.INVISIBLE, dialog.ll.getVisibility());

        client.shouldOverrideUrlLoading(dialog.wv, "https://example.test/wicket/page?1");
        client.onPageFinished(dialog.wv, "https://example.test/wicket/page?1");

        assertEquals(View.GONE, dialog.wv.getVisibility());
        assertEquals(View.VISIBLE, dialog.ll.getVisibility());
    }
}
