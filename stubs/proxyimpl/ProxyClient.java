// Stand-in for the authentication proxy client: keeps what it was built with.
package proxyimpl;

import android.content.Context;
import android.os.Looper;

import apiclient.Api;
import apiclient.Connections;
import settings.ClientSettings;

public class ProxyClient extends Api.Client {
    public final Api.ApiOptions options;

    public ProxyClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions options,
            Connections.ConnectionCallbacks callbacks, Connections.ConnectionFailedListener failedListener) {
        super(context, looper, settings, callbacks, failedListener);
        this.options = options;
    }
}
