/*
 * Checks that the auth API client builders produce the expected client type, pass settings,
 * callbacks and failure listener through by identity, and reject options of another type with a
 * ClassCastException. Every build goes through one helper, which also checks the three shared
 * fixtures.
 */
package auth.api;

import static org.junit.Assert.*;

import org.junit.Test;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import apiclient.Api;
import apiclient.Connections;
import authclient.ClientImpl;
import proxyimpl.ProxyApiImpl;
import proxyimpl.ProxyClient;
import settings.ClientSettings;
import signin.SignInClient;

public class AuthApisTest {

	/**
	 * Each build must hand back exactly these three objects, compared with assertSame.
	 */
	private final ClientSettings settings = new ClientSettings ();
	private final Connections.ConnectionCallbacks callbacks = new Connections.ConnectionCallbacks () {};
	private final Connections.ConnectionFailedListener failed = new Connections.ConnectionFailedListener () {};

	/**
	 * Passes null for the first two builder arguments, so neither builder under test may need them
	 * to succeed.
	 */
	private Api.Client build (Api.ClientBuilder builder, Object options) {
		Api.Client c = builder.buildClient (null, null, settings, options, callbacks, failed);
		assertSame (settings, c.settings);
		assertSame (callbacks, c.callbacks);
		assertSame (failed, c.failedListener);
		return c;
	}

	@Test
	public void proxyApiBuildsProxyClientAndHandsOptionsOnlyToTheHelper () {
		assertEquals ("Auth.PROXY_API", AuthApis.proxyApi.name);
		assertTrue (AuthApis.proxyApi.options instanceof Api.NoOptions);
		assertTrue (AuthApis.proxyHelper instanceof ProxyApiImpl);
		// The cast fails the test if the proxy API's builder makes anything other than a
		// ProxyClient.
		ProxyClient c = (ProxyClient) build (AuthApis.proxyApi.builder, AuthApis.proxyApi.options);
		assertNull (c.options);
		// The client keeps no options, while the same NoOptions instance ends up in f_2.last.
		assertSame (AuthApis.proxyApi.options, androidx.activity.f_2.last);
	}

	@Test
	public void proxyClientFactoryBuildsFromAuthSettingsOptions () {
		AuthSettings.Options options = new AuthSettings.Options ();
		assertSame (options, ((ClientImpl) build (new ProxyClientFactory (), options)).options);
		// A builder given the wrong options type must throw, not quietly build a client.
		try {
			build (new ProxyClientFactory (), new Api.NoOptions ());
			fail ();
		} catch (ClassCastException expected) {
		}
	}

	@Test
	public void signInClientFactoryBuildsFromGoogleSignInOptions () {
		GoogleSignInOptions options = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
		assertSame (options, ((SignInClient) build (new SignInClientFactory (), options)).options);
		// Null options are accepted and stored on the client as null.
		assertNull (((SignInClient) build (new SignInClientFactory (), null)).options);
		try {
			build (new SignInClientFactory (), new AuthSettings.Options ());
			fail ();
		} catch (ClassCastException expected) {
		}
	}
}
