/*
 * Builds a ClientImpl from the builder's arguments, casting the untyped options to
 * AuthSettings.Options. A null value passes the cast, while any other type throws
 * ClassCastException.
 */
package auth.api;

import authclient.ClientImpl;

import android.content.Context;
import android.os.Looper;

import apiclient.Api;
import apiclient.Connections;
import settings.ClientSettings;

/**
 * Creates the client configured by {@link AuthSettings.Options}. 
 */
final class ProxyClientFactory extends Api.ClientBuilder {
	@Override
	public final Api.Client buildClient (Context context, Looper looper, ClientSettings settings, Object options, Connections.ConnectionCallbacks callbacks,
			Connections.ConnectionFailedListener failedListener) {
		return new ClientImpl (context, looper, settings, (AuthSettings.Options) options, callbacks, failedListener);
	}
}
