// Stand-in for the consent service's entry point: gives the consent information, and no consent
// form is ever needed, so the form listener is told at once (on the main looper) with no error.
package consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentPlatform {

    public interface OnFormDismissed {
        void onFormDismissed(ConsentError error);
    }

    private ConsentPlatform() {
    }

    public static ConsentState getInformation(Context context) {
        return new ConsentState();
    }

    public static void loadAndShowFormIfRequired(Activity activity, OnFormDismissed listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFormDismissed(null));
    }
}
