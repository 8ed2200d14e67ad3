/*
 * Thin wrapper over WebMessaging: the two-argument method removes the listener registered under
 * name on the WebView, and the four-argument one adds a listener limited to allowedOrigins.
 */
package com.iab.omid.library.ironsrc.utils;

import android.webkit.WebView;

import java.util.Set;

import webview.WebMessaging;

public class OmidScriptInjector {

    public void injectScriptContentIntoHtml(WebView webView, String name) {
        WebMessaging.removeMessageListener(webView, name);
    }

    public void injectScriptContentIntoHtml(WebView webView, String name,
            Set<String> allowedOrigins, WebMessaging.Listener listener) {
        WebMessaging.addMessageListener(webView, name, allowedOrigins, listener);
    }
}
