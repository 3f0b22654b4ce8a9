/*
 * Shows a dialog that cannot be cancelled, holding a WebView for the Castore login page and a
 * text-and-spinner overlay shown while pages load. Its WebViewClient keeps all navigation inside
 * the WebView and hides the page on URLs containing "wicket". When a load fails on a URL starting
 * with the callback action, it reads the verifier from that URL and broadcasts it. Once canDisplay
 * turns false it is never set back, so the overlay stays visible for the rest of the dialog's
 * life.
 */
package com.jalronex.castore.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoginCastoreDialog extends Dialog {

	WebView wv;
	LinearLayout ll;
	TextView tv;
	RelativeLayout rl;

	String mOauthVerifier;
	
	boolean isFullScreen = false;

	boolean canDisplay = true;

	public LoginCastoreDialog(Context context, String titre, String wait, int theme) {
		super(context, theme);

		isFullScreen = true; // Full-screen variant, layouts fill the whole dialog
		// init must run after isFullScreen is set, because it reads the flag to choose between
		// MATCH_PARENT and WRAP_CONTENT heights.
		init(context, titre, wait);
	}
	
	public LoginCastoreDialog(Context context, String titre, String wait) {
		super(context, android.R.style.Theme_Dialog);
		
		init(context, titre, wait);
	}

	protected void loadCastoreWebsite(String urlAuth) {
		if (wv != null) {
			wv.loadUrl(urlAuth);
		}
	}

	private void init(Context context, String titre, String wait) {
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		if (titre != null && titre.trim().length() > 0) {
			setTitle(titre);
		}
		else {
			// Android requires window features to be requested before content is added, so this
			// must come before addContentView below.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		rl = new RelativeLayout(context);
		rl.setBackgroundColor(Color.WHITE);

		if(isFullScreen) {
			addContentView(rl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		else {
			addContentView(rl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		wv = new WebView(context);
		wv.setWebViewClient(new MyWebViewClient());

		if(isFullScreen) {
			rl.addView(wv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		else {
			rl.addView(wv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}


		ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);

		// ll is added after wv, so the RelativeLayout draws the overlay on top of the WebView.
		rl.addView(ll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		tv = new TextView(context);
		tv.setText(wait);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER);

		ll.addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ProgressBar pb = new ProgressBar(context);
		pb.setIndeterminate(true);

		ll.addView(pb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows the dialog again, for example while a logout request runs, and leaves the loading
	 * overlay visible afterwards.
	 */
	protected void reshow() {
		ll.setVisibility(View.GONE);
		this.show();
		ll.setVisibility(View.VISIBLE);
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every link inside this WebView instead
			// of opening a browser.
			view.loadUrl(url);

			// On "wicket" pages, hide the webview and show the loading view
			if (url.contains("wicket")) {
				canDisplay = false;
				wv.setVisibility(View.GONE);
				ll.setVisibility(View.VISIBLE);
			}

			return true;
		}

		public void onPageFinished(WebView view, String url) {
			if (canDisplay) {
				ll.setVisibility(View.INVISIBLE);
			}
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The callback URL cannot be loaded: the verifier is read from it and broadcast
			canDisplay = false;
			ll.setVisibility(View.VISIBLE);

			if (failingUrl != null && failingUrl.toLowerCase().startsWith(CastoreAuthentication.CASTORE_ACTION_AUTH_CALLBACK.toLowerCase())) {
				// For example, "...AUTH_CALLBACK?oauth_token=a&oauth_verifier=b" splits into two
				// parts, and the second one yields "b".
				String[] rep = failingUrl.split("&"); 

				if (rep != null && rep.length > 1) {
					mOauthVerifier = rep[1].split("=")[1];

					Intent i = new Intent();
					i.setAction(CastoreAuthentication.CASTORE_ACTION_AUTH_CALLBACK);
					// setPackage restricts delivery to receivers in this app.
					i.setPackage(LoginCastoreDialog.this.getContext().getPackageName());
					i.putExtra(CastoreAuthentication.CASTORE_EXTRA_OAUTH_VERIFIER, mOauthVerifier);
					LoginCastoreDialog.this.getContext().sendBroadcast(i);
				}
			}
		}
	}
}
