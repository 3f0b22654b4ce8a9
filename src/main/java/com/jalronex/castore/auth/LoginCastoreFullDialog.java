package com.jalronex.castore.auth;

import android.content.Context;

/**
 * Full-screen variant of the Castore login dialog.
 */
public class LoginCastoreFullDialog extends LoginCastoreDialog {
	
	public LoginCastoreFullDialog(Context context, String titre, String wait) {
		super(context, titre, wait, android.R.style.Theme);
	}
}
