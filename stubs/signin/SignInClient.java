// Stand-in for the Google sign-in API client: keeps what it was built with.
package signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import apiclient.Api;
import apiclient.Connections;
import settings.ClientSettings;

public class SignInClient extends Api.Client {
    public final GoogleSignInOptions options;

    public SignInClient(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions options,
            Connections.ConnectionCallbacks callbacks, Connections.ConnectionFailedListener failedListener) {
        super(context, looper, settings, callbacks, failedListener);
        this.options = options;
    }
}
