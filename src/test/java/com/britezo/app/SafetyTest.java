/*
 * Robolectric tests that run a SafetyService shift end to end through the BriteZoSafety plugin
 * against a local test Site with a logged-in session. FaceDetector.place sets the face that the
 * fake detector reports, and Host.camera feeds preview frames for the given number of
 * milliseconds, with true for a covered lens. Host.step then lets queued network work reach the
 * Site. The tests check plugin events, spoken lines, the Site's request log, alarm screens and
 * instance.
 */
package com.britezo.app;

import static org.junit.Assert.*;

import android.Manifest;
import android.webkit.CookieManager;

import host.Host;
import landmarks.FaceDetector;
import site.Site;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SafetyTest {
    private Site site;
    private Host h;

    @Before
    public void up() throws Exception {
        site = new Site(null);
        h = Host.start(false);
        // Subscribes to the four events SafetyService pushes through SafetyBus, so saw() can find
        // them in the Host log.
        for (String e : new String[]{"status", "alarm", "warn", "preview"}) h.listen("BriteZoSafety", e);
        CookieManager.getInstance().setCookie("http://localhost:8765/app", "session=" + site.login("ravi"));
    }

    @After
    public void down() { site.stop(); }

    @Test
    public void shiftRunsWithStatusAndStops() {
        assertTrue(h.call("BriteZoSafety", "start", "{\"lang\":\"hi\"}").contains("\"started\":true"));
        h.step(50);
        // Open eyes at 0.9 on both sides with a level head, so the shift runs without events.
        FaceDetector.place(new FaceDetector.Face(0.9f, 0.9f, 0f, 0f, 0.1f));
        h.camera(2000, false);
        assertTrue(h.saw("event BriteZoSafety status {\"running\":true"));
        assertTrue(h.call("BriteZoSafety", "getStatus", "{}").contains("\"face\":true"));
        h.call("BriteZoSafety", "stop", "{}");
        h.step(50);
        // After stop, onDestroy has cleared instance, so getStatus reports running:false.
        assertNull(SafetyService.instance);
        assertTrue(h.call("BriteZoSafety", "getStatus", "{}").contains("\"running\":false"));
    }

    /**
     * Starts a shift and feeds seven seconds of open-eyed frames before the test's own frames.
     */
    private void startShift(String options) {
        h.call("BriteZoSafety", "start", options);
        h.step(50);
        FaceDetector.place(new FaceDetector.Face(0.9f, 0.9f, 0f, 0f, 0.1f));
        h.camera(7000, false);
    }

    @Test
    public void closedEyesRaiseTheAlarmReportAndImOkEndsIt() {
        // closedSec 2 with 2500 ms of eyes at 0.05 goes past the limit, so an eyes_closed ALARM
        // fires; it is reported with a snapshot and the GPS fix, and ack both finishes the alarm
        // screen and posts the ack.
        startShift("{\"closedSec\":2}");
        h.gps(23.02, 72.57);
        FaceDetector.place(new FaceDetector.Face(0.05f, 0.05f, 0f, 0f, 0.1f));
        h.camera(2500, false);
        assertTrue(h.saw("event BriteZoSafety alarm {\"active\":true,\"kind\":\"eyes_closed\"}"));
        h.step(300);
        assertTrue(site.requests.toString(), site.requests.toString().contains("kind=eyes_closed severity=ALARM"));
        assertTrue(site.requests.toString().contains("snapshot="));
        assertTrue(site.requests.toString().contains("lat=23.02 lng=72.57"));
        assertNotNull(h.alarmScreen);
        h.alarmScreen.get().findViewById(android.R.id.content).getRootView();
        h.call("BriteZoSafety", "ack", "{}");
        h.step(300);
        assertTrue(h.saw("event BriteZoSafety alarm {\"active\":false,\"kind\":\"eyes_closed\"}"));
        assertTrue(h.alarmScreen.get().isFinishing());
        assertTrue(site.requests.toString().contains("/app/api/safety/ack {\"kind\":\"eyes_closed\"}"));
    }

    @Test
    public void coveredCameraWarnsInTheDriversLanguage() {
        startShift("{\"lang\":\"gu\"}");
        FaceDetector.place(null);
        // No face and a covered lens should give a camera_blocked WARN, shown and spoken in
        // Gujarati through Texts and reported as a WARN.
        h.camera(6000, true);
        assertTrue(h.saw("event BriteZoSafety warn {\"message\":\"" + Texts.get("gu", "covered")));
        assertTrue(h.saw("speech gu-IN " + Texts.get("gu", "covered")));
        h.step(300);
        assertTrue(site.requests.toString().contains("kind=camera_blocked severity=WARN"));
    }

    @Test
    public void practiceAndTestAlarmSoundButReportNothing() {
        startShift("{}");
        // With practice on, neither the delayed test alarm nor a real eyes_closed alarm may reach
        // any /api/safety/ path; 1500 ms of frames covers the one-second delay.
        h.call("BriteZoSafety", "setPractice", "{\"on\":true}");
        assertTrue(h.call("BriteZoSafety", "testAlarm", "{\"delaySec\":1}").contains("\"running\":true"));
        h.camera(1500, false);
        assertTrue(h.saw("event BriteZoSafety alarm {\"active\":true,\"kind\":\"test\"}"));
        h.call("BriteZoSafety", "ack", "{}");
        FaceDetector.place(new FaceDetector.Face(0.05f, 0.05f, 0f, 0f, 0.1f));
        h.camera(6000, false);
        assertTrue(h.saw("\"kind\":\"eyes_closed\""));
        h.step(300);
        assertFalse(site.requests.toString().contains("/api/safety/"));
    }

    @Test
    public void photoAndPreviewShowTheCamera() {
        // Before any shift there is no frame, so photo answers no_photo; once preview is on and
        // frames arrive, the preview event and a JPEG beginning "/9j/" appear.
        assertTrue(h.call("BriteZoSafety", "photo", "{}").contains("no_photo"));
        h.main.resume();
        startShift("{}");
        h.call("BriteZoSafety", "setPreview", "{\"on\":true}");
        h.camera(1200, false);
        assertTrue(h.saw("event BriteZoSafety preview {"));
        assertTrue(h.call("BriteZoSafety", "photo", "{}").contains("\"jpg\":\"\\/9j\\/"));
    }

    @Test
    public void siteEndsTheShiftWhenLoggedOutOrOffDuty() {
        // Without a session cookie, the report that follows from seven faceless seconds gets a
        // 401, which ends the shift with the loggedOut notice; after logging back in and removing
        // the test user from duty, the same steps end it with noDuty.
        CookieManager.getInstance().removeAllCookies(null);
        startShift("{}");
        FaceDetector.place(null);
        h.camera(7000, false);
        h.step(500);
        assertNull(SafetyService.instance);
        assertTrue(h.saw(Texts.get("en", "loggedOut")));

        CookieManager.getInstance().setCookie("http://localhost:8765/app", "session=" + site.login("ravi"));
        site.remove("ravi");
        startShift("{}");
        FaceDetector.place(null);
        h.camera(7000, false);
        h.step(500);
        assertNull(SafetyService.instance);
        assertTrue(h.saw(Texts.get("en", "noDuty")));
    }

    @Test
    public void checkSetupReportsTheGrants() {
        // Only camera, coarse location and overlay are granted here, so every other field must
        // read false.
        org.robolectric.Shadows.shadowOf(h.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("{\"camera\":true,\"location\":true,\"notifications\":false,\"overlay\":true,\"battery\":false,\"fullScreen\":false}",
                h.call("BriteZoSafety", "checkSetup", "{}"));
    }

    @Test
    public void openSettingAsksOnceThenOpensTheSettingsScreens() {
        // The first camera request asks for the permission with request code 77; the later calls
        // open settings screens, with camera and any unknown name both going to the app details
        // screen.
        h.call("BriteZoSafety", "openSetting", "{\"name\":\"camera\"}");
        assertEquals(77, org.robolectric.Shadows.shadowOf(h.main.get()).getLastRequestedPermission().requestCode);
        for (String item : new String[]{"camera", "overlay", "battery", "fullScreen", "other"}) h.call("BriteZoSafety", "openSetting", "{\"name\":\"" + item + "\"}");
        h.step(50);
        for (String screen : new String[]{"APPLICATION_DETAILS_SETTINGS", "action.MANAGE_OVERLAY_PERMISSION",
                "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", "MANAGE_APP_USE_FULL_SCREEN_INTENT", "APPLICATION_DETAILS_SETTINGS"})
            assertTrue(screen, h.log.remove(h.log.stream().filter(s -> s.startsWith(
                    "activity package:com.britezo.app#Intent;action=android.settings." + screen)).findFirst().orElse(null)));
    }
}
