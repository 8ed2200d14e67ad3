// Stand-in for the authentication client configured by AuthSettings.Options: keeps what it was built with.
package authclient;

import android.content.Context;
import android.os.Looper;

import apiclient.Api;
import apiclient.Connections;
import auth.api.AuthSettings;
import settings.ClientSettings;

public class ClientImpl extends Api.Client {
    public final AuthSettings.Options options;

    public ClientImpl(Context context, Looper looper, ClientSettings settings, AuthSettings.Options options,
            Connections.ConnectionCallbacks callbacks, Connections.ConnectionFailedListener failedListener) {
        super(context, looper, settings, callbacks, failedListener);
        this.options = options;
    }
}
