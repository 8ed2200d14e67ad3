package com.iab.omid.library.ironsrc.utils;

import android.webkit.WebView;

import java.util.Set;

import webview.WebMessaging;

/**
 * Both overloads pass their arguments straight to WebMessaging; this class holds no state.
 */
public class OmidScriptInjector {

    public void injectScriptContentIntoHtml(WebView webView, String jsScriptContent) {
        WebMessaging.removeMessageListener(webView, jsScriptContent);
    }

    public void injectScriptContentIntoHtml(WebView webView, String jsScriptContent,
            Set<String> whitelistedAdVerificationScripts, WebMessaging.Listener callback) {
        WebMessaging.addMessageListener(webView, jsScriptContent, whitelistedAdVerificationScripts, callback);
    }
}
