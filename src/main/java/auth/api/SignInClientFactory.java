/*
 * Builds a SignInClient from the builder's arguments, casting the untyped options to
 * GoogleSignInOptions. Callers must pass that type or null, because any other type throws
 * ClassCastException before a client is made.
 */
package auth.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import signin.SignInClient;
import apiclient.Api;
import apiclient.Connections;
import settings.ClientSettings;

/**
 * Creates the sign-in client from {@link GoogleSignInOptions}. 
 *
 */
final class SignInClientFactory extends Api.ClientBuilder {
	@Override
	public final Api.Client buildClient (Context context, Looper looper, ClientSettings settings, Object options, Connections.ConnectionCallbacks callbacks,
			Connections.ConnectionFailedListener failedListener) {
		return new SignInClient (context, looper, settings, (GoogleSignInOptions) options, callbacks, failedListener);
	}
}
