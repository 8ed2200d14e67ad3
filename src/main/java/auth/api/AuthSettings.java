package auth.api;

/**
 * Settings of the authentication APIs.
 *
 */
public final class AuthSettings {

	/**
	 * Options from which ProxyClientFactory builds its client.
	 */
	public static class Options extends AuthOptionsBase {
	}
}
