/*
 * Builds a ProxyClient for the proxy API declared in AuthApis. The options go only to
 * androidx.activity.f_2.a, and the client receives null in their place.
 */
package auth.api;

import android.content.Context;
import android.os.Looper;

import apiclient.Api;
import apiclient.Connections;
import proxyimpl.ProxyClient;
import settings.ClientSettings;

/**
 * Creates the proxy API client. 
 */
final class NoOptionsClientFactory extends Api.ClientBuilder {

	@Override
	public final Api.Client buildClient (Context context, Looper looper, ClientSettings settings, Object options, Connections.ConnectionCallbacks callbacks,
			Connections.ConnectionFailedListener failedListener) {
		androidx.activity.f_2.a (options);
		return new ProxyClient (context, looper, settings, null, callbacks, failedListener);
	}
}
