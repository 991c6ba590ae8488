package com.britezo.app;

import static org.junit.Assert.*;

import android.webkit.CookieManager;

import host.Host;
import landmarks.FaceDetector;
import site.Site;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafetyTest {
    private Site site;
    private Host h;

    @Before
    public void up() throws Exception {
        site = new Site(null);
        h = Host.start(true);
        for (String e : new String[]{"status", "alarm", "warn", "preview"}) h.listen("BriteZoSafety", e);
        CookieManager.getInstance().setCookie("http://localhost:8765/app", "session=" + site.login("ravi"));
    }

    @After
    public void down() { site.stop(); }

    @Test
    public void shiftRunsWithStatusAndStops() {
        assertTrue(h.call("BriteZoSafety", "start", "{\"lang\":\"hi\"}").contains("\"started\":true"));
        h.step(50);
        FaceDetector.place(new FaceDetector.Face(0.9f, 0.9f, 0f, 0f, 0.1f));
        h.camera(2000, false);
        assertTrue(h.saw("event BriteZoSafety status {\"running\":true"));
        assertTrue(h.call("BriteZoSafety", "getStatus", "{}").contains("\"face\":true"));
        h.call("BriteZoSafety", "stop", "{}");
        h.step(50);
        assertNull(SafetyService.instance);
        assertTrue(h.call("BriteZoSafety", "getStatus", "{}").contains("\"running\":false"));
    }
}
