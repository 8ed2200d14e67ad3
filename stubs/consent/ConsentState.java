// Stand-in for the consent service's consent information: the update always succeeds (told on
// the main looper) and ads may be requested.
package consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentState {

    public interface OnUpdateSuccess {
        void onUpdateSuccess();
    }

    public interface OnUpdateFailure {
        void onUpdateFailure(ConsentError error);
    }

    public void requestUpdate(Activity activity, ConsentRequest request, OnUpdateSuccess onSuccess, OnUpdateFailure onFailure) {
        new Handler(Looper.getMainLooper()).post(onSuccess::onUpdateSuccess);
    }

    public boolean canRequestAds() {
        return true;
    }
}
