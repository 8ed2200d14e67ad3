package auth.api;

import apiclient.Api;

/**
 * Base class for authentication API options.
 *
 */
public abstract class AuthOptionsBase implements Api.ApiOptions {
}
