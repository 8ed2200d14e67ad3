package auth.api;

import apiclient.Api;
import proxy.ProxyApiInterface;
import proxyimpl.ProxyApiImpl;

/**
 * Entry points of the authentication APIs.
 * 
 */
public abstract class AuthApis {

	/**
	 * Empty options object shared by proxyApi.
	 */
	private static final Api.NoOptions defaultOptions = new Api.NoOptions ();
	private static final Api.ClientBuilder defaultFactory = new NoOptionsClientFactory ();

	/**
	 * Clients for this API are built by NoOptionsClientFactory with no real options.
	 */
	public static final Api proxyApi = new Api ("Auth.PROXY_API", defaultFactory, defaultOptions);
	
	/**
	 * The shared {@link ProxyApiImpl} instance.
	 */
	public static final ProxyApiInterface proxyHelper = new ProxyApiImpl ();
}
