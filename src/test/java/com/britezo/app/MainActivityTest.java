/*
 * Robolectric tests for how MainActivity handles deep links and the back key. Host.link opens a
 * path, and Host.back presses back with the page hook's answer, or null for no answer. The shadow
 * WebView records the loaded URLs and goBack calls, and the activity shadow records whether the
 * task was moved to the background.
 */
package com.britezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host h;
    private ShadowWebView web;

    @Before
    public void up() {
        h = Host.start(false);
        web = shadowOf(h.main.get().getBridge().getWebView());
    }

    @Test
    public void deepLinkOpensThatPathOfTheSiteAndUnsafeOnesAreIgnored() {
        h.link("/driver/trips?id=5");
        assertEquals("http://localhost:8765/app/driver/trips?id=5", web.getLastLoadedUrl());
        // Cases: a protocol-relative link, a path with a space, an absolute URL and a javascript:
        // URL; after each, the last loaded URL must still be the trips page.
        for (String bad : new String[]{"//evil.example/x", "/a b", "https://evil.example/", "javascript:alert(1)"}) {
            h.link(bad);
            assertEquals(bad, "http://localhost:8765/app/driver/trips?id=5", web.getLastLoadedUrl());
        }
    }

    @Test
    public void backFollowsThePageHook() {
        h.link("/driver/trips");
        web.setCanGoBack(true);
        // When the page answers "back", "root" or "handled", the app neither goes back in history
        // nor leaves the task.
        for (String answer : new String[]{"back", "root", "handled"}) h.back(answer);
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(shadowOf(h.main.get()).isTaskMovedToBack());
        h.back("home");
        assertTrue(shadowOf(h.main.get()).isTaskMovedToBack());
    }

    @Test
    public void nativeBackGoesThroughHistoryThenSectionRootThenBackground() {
        h.link("/driver/trips");
        web.setCanGoBack(true);
        // With no page answer: go back in WebView history while there is any; then load the
        // section root (/owner for /owner/trucks/5); then, once already at the root, move the task
        // to the background.
        h.back(null);
        assertEquals(1, web.getGoBackInvocations());
        h.link("/owner/trucks/5");
        web.setCanGoBack(false);
        h.back(null);
        assertEquals("http://localhost:8765/app/owner", web.getLastLoadedUrl());
        assertFalse(shadowOf(h.main.get()).isTaskMovedToBack());
        h.back(null);
        assertTrue(shadowOf(h.main.get()).isTaskMovedToBack());
    }
}
