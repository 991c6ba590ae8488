/*
 * Robolectric tests for the BriteZoApp page plugin, each run against a fresh Host started in
 * @Before. They call print and saveFile through Host.call with JSON arguments and compare the
 * returned strings. They advance the Host clock with step so queued work runs, then check what the
 * Host logged or what reached MediaStore and the cache folder.
 */
package com.britezo.app;

import static org.junit.Assert.*;

import android.content.ContentUris;
import android.provider.MediaStore;

import host.Host;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPluginTest {
    private Host h;

    @Before
    public void up() { h = Host.start(false); }

    @Test
    public void printSendsTheWebViewToThePrintSystemOnA4() {
        // print answers the string "null"; the print job only shows up in the Host log after step
        // lets queued work run.
        assertEquals("null", h.call("BriteZoApp", "print", "{\"title\":\"Trip 5\"}"));
        h.step(50);
        assertTrue(h.saw("print Trip 5 ISO_A4"));
    }

    @Test
    public void saveFileWritesToDownloadsAndOpensIt() throws Exception {
        // The saved bytes must turn up twice: in the first Downloads row of MediaStore and as a
        // cache copy under shared/, which the later file-provider view intent points to.
        String saved = h.call("BriteZoApp", "saveFile", "{\"name\":\"trip_12.pdf\",\"mime\":\"application/pdf\",\"data\":\"JVBERi0xLjQ=\"}");
        assertEquals("{\"where\":\"Downloads\\/BriteZo\",\"opened\":true}", saved);
        try (InputStream in = h.app.getContentResolver().openInputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1))) {
            assertEquals("%PDF-1.4", new String(in.readAllBytes()));
        }
        assertEquals("%PDF-1.4", Files.readString(new File(h.app.getCacheDir(), "shared/trip_12.pdf").toPath()));
        h.step(50);
        assertTrue(h.saw("activity content://com.britezo.app.fileprovider/shared/trip_12.pdf#Intent;type=application/pdf;launchFlags=0x10000001;end"));
    }

    @Test
    public void saveFileRejectsBadNamesAndTypes() {
        // Cases: a parent path, a double dot inside the name, an image type, a pdf name paired
        // with an image type, and an HTML page; each must give the same error, and nothing may be
        // written to the shared cache folder.
        String[][] bad = {{"../a.pdf", "application/pdf"}, {"a..b.pdf", "application/pdf"},
                {"scan.jpeg", "image/jpeg"}, {"trip.pdf", "image/jpeg"}, {"page.html", "text/html"}};
        for (String[] b : bad)
            assertEquals(b[0], "error {\"message\":\"This file can't be saved.\"}", h.call("BriteZoApp", "saveFile",
                    "{\"name\":\"" + b[0] + "\",\"mime\":\"" + b[1] + "\",\"data\":\"JVBERi0xLjQ=\"}"));
        assertFalse(new File(h.app.getCacheDir(), "shared").exists());
    }
}
