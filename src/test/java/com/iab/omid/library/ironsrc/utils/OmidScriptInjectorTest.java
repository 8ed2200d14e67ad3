/*
 * Checks under Robolectric that injectScriptContentIntoHtml with a listener registers it as a
 * JavaScript interface under the given name. The registration lands on that WebView alone, and the
 * two-argument call removes it again.
 */
package com.iab.omid.library.ironsrc.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webview.WebMessaging;

@RunWith(RobolectricTestRunner.class)
public class OmidScriptInjectorTest {

    @Test
    public void registersTheListenerUnderTheNameAndRemovesItAgain() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        WebView other = new WebView(RuntimeEnvironment.getApplication());
        WebMessaging.Listener listener = new WebMessaging.Listener() {};
        OmidScriptInjector injector = new OmidScriptInjector();

        injector.injectScriptContentIntoHtml(webView, "omid", Collections.singleton("*"), listener);
        assertSame(listener, shadowOf(webView).getJavascriptInterface("omid"));
        // A second WebView shows the registration belongs to one view and is not global.
        assertNull(shadowOf(other).getJavascriptInterface("omid"));

        injector.injectScriptContentIntoHtml(webView, "omid");
        assertNull(shadowOf(webView).getJavascriptInterface("omid"));
    }
}
