// Stand-in for the client API descriptor of the Play services client library: an API keeps its
// name, client builder and options; a client keeps what it was built with.
package apiclient;

import android.content.Context;
import android.os.Looper;

import settings.ClientSettings;

/**
 * Api and its nested types only hold the values passed to their constructors; unlike Play
 * services, where Api.Client is an interface with connect and disconnect, this client never
 * connects.
 */
public class Api {
    public final String name;
    public final ClientBuilder builder;
    public final ApiOptions options;

    public Api(String name, ClientBuilder builder, ApiOptions options) {
        this.name = name;
        this.builder = builder;
        this.options = options;
    }

    public interface ApiOptions {
    }

    public static final class NoOptions implements ApiOptions {
    }

    public abstract static class ClientBuilder {
        public abstract Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
                Connections.ConnectionCallbacks callbacks, Connections.ConnectionFailedListener failedListener);
    }

    public abstract static class Client {
        public final Context context;
        public final Looper looper;
        public final ClientSettings settings;
        public final Connections.ConnectionCallbacks callbacks;
        public final Connections.ConnectionFailedListener failedListener;

        protected Client(Context context, Looper looper, ClientSettings settings,
                Connections.ConnectionCallbacks callbacks, Connections.ConnectionFailedListener failedListener) {
            this.context = context;
            this.looper = looper;
            this.settings = settings;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }
    }
}
