/*
 * Robolectric tests for BriteZoUpdate: status, update checks, download, install and refusals. A
 * test Site serves builds from a temporary folder, and publish drops a new build there. The Host
 * is started before or after publishing, and step lets the download run. The tests check state
 * events, the cached APK, the package installer sessions and the "active" flag that SafetyService
 * keeps in the tn_safety prefs.
 */
package com.britezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import host.Host;
import site.Site;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder apks = new TemporaryFolder();
    private Site site;
    private Host h;

    @Before
    public void up() throws Exception {
        site = new Site(apks.getRoot());
    }

    @After
    public void down() { site.stop(); }

    private void publish() throws Exception {
        // The tests expect the site to report this file as version code 2, name "1.1".
        Files.write(new File(apks.getRoot(), "2-1.1.apk").toPath(), "new build".getBytes());
    }

    /** The app starts with a newer build on the site: it downloads it while the page is shown. */
    private void startWithNewBuild() throws Exception {
        publish();
        h = Host.start(false);
        h.listen("BriteZoUpdate", "state");
        h.step(1000);
    }

    /**
     * Where a downloaded build is expected to be cached.
     */
    private File cached() { return new File(h.app.getCacheDir(), "app-update/BriteZo-2.apk"); }

    @Test
    public void statusGivesTheInstalledVersion() {
        h = Host.start(false);
        String s = h.call("BriteZoUpdate", "status", "{\"lang\":\"gu\"}");
        // Before any check the installed version 1 / "1.0" is idle, and installs are not allowed.
        assertTrue(s, s.contains("\"versionCode\":1,\"versionName\":\"1.0\",\"state\":\"idle\""));
        assertTrue(s.contains("\"canInstall\":false"));
    }

    @Test
    public void checkFindsTheNewerBuildAndDownloadsIt() throws Exception {
        h = Host.start(false);
        h.listen("BriteZoUpdate", "state");
        publish();
        h.call("BriteZoUpdate", "check", "{}");
        h.step(1000);
        assertTrue(h.saw("\"state\":\"available\",\"progress\":0,\"error\":null,\"latestCode\":2,\"latestName\":\"1.1\""));
        assertTrue(h.saw("\"state\":\"ready\",\"progress\":100"));
        assertArrayEquals("new build".getBytes(), Files.readAllBytes(cached().toPath()));
    }

    @Test
    public void updateIsRefusedWithoutPermissionOrOnDuty() throws Exception {
        startWithNewBuild();
        assertTrue(h.call("BriteZoUpdate", "update", "{}").contains("\"result\":\"need_permission\""));
        shadowOf(h.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The same "active" flag that SafetyService.start sets; with a shift marked running,
        // update must refuse with on_duty.
        h.app.getSharedPreferences("tn_safety", 0).edit().putBoolean("active", true).commit();
        assertTrue(h.call("BriteZoUpdate", "update", "{}").contains("\"result\":\"on_duty\""));
    }

    @Test
    public void updateCommitsAnInstallSession() throws Exception {
        startWithNewBuild();
        shadowOf(h.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(h.call("BriteZoUpdate", "update", "{}").contains("\"result\":\"started\""));
        h.step(500);
        assertTrue(h.saw("\"state\":\"installing\""));
        assertEquals(1, h.app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void installResultAndReplacedPackageGiveTheUpdatedNotice() throws Exception {
        // Reuses the install test as setup, then clears the log so only the install result's
        // effects are checked.
        updateCommitsAnInstallSession();
        h.log.clear();
        h.installed();
        assertTrue(h.log.toString(), h.saw("event BriteZoUpdate state {\"versionCode\":1,\"versionName\":\"1.0\",\"state\":\"idle\""));
        assertTrue(h.saw("notification app_update " + Texts.get("en", "updated").replace("{v}", "1.1")));
        assertTrue(h.saw("activity #Intent;launchFlags=0x10000000;component=com.britezo.app/.MainActivity;end"));
        // After the install, the state returns to idle, an updated notice naming 1.1 is posted,
        // the app is relaunched and the cached APK is deleted.
        assertFalse(cached().exists());
    }

    @Test
    public void allowInstallsOpensThePermissionScreen() {
        h = Host.start(false);
        h.call("BriteZoUpdate", "allowInstalls", "{}");
        h.step(50);
        assertTrue(h.saw("activity package:com.britezo.app#Intent;action=android.settings.MANAGE_UNKNOWN_APP_SOURCES;end"));
    }

    @Test
    public void downloadWithTheWrongHashIsRefused() throws Exception {
        // A hash file that does not match the published bytes, so every download attempt fails and
        // nothing is cached or installed.
        Files.writeString(new File(apks.getRoot(), "2-1.1.apk.sha256").toPath(), "0".repeat(64));
        startWithNewBuild();
        assertTrue(h.saw("\"state\":\"available\",\"progress\":0,\"error\":\"download\""));
        shadowOf(h.app.getPackageManager()).setCanRequestPackageInstalls(true);
        h.call("BriteZoUpdate", "update", "{}");
        h.step(1000);
        assertTrue(h.saw("\"state\":\"failed\",\"progress\":0,\"error\":\"download\""));
        assertFalse(cached().exists());
        assertEquals(0, h.app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
