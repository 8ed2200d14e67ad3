// Stand-in for the WebView message-listener API: a listener is registered on the WebView itself as
// the JavaScript object of the given name (each WebView keeps its own), and removed again by name.
// The allowed origins are not applied.
package webview;

import android.webkit.WebView;

import java.util.Set;

public final class WebMessaging {
    private WebMessaging() {
    }

    public interface Listener {
    }

    public static void addMessageListener(WebView webView, String name, Set<String> allowedOrigins, Listener listener) {
        webView.addJavascriptInterface(listener, name);
    }

    public static void removeMessageListener(WebView webView, String name) {
        webView.removeJavascriptInterface(name);
    }
}
