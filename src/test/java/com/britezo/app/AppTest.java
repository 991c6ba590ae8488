/*
 * Starts MainActivity under Robolectric and checks that it loads the local site page and registers
 * the four page plugins.
 */
package com.britezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsAndLoadsTheSite() {
        // Gives the WebView shadow a current WebView package before MainActivity is built.
        android.content.pm.PackageInfo wv = new android.content.pm.PackageInfo();
        wv.packageName = "com.google.android.webview"; wv.versionName = "120.0";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(wv);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("http://localhost:8765/app/", shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
        for (String p : new String[]{"BriteZoSafety", "BriteZoPush", "BriteZoApp", "BriteZoUpdate"})
            assertNotNull(p, a.getBridge().getPlugin(p));
    }
}
