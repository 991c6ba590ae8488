/*
 * Capacitor plugin that gives the web page two calls. print hands the WebView's content to the
 * system print dialog on A4 paper. saveFile checks a name, a MIME type and a base64 payload,
 * writes the bytes to a Downloads location, then opens a cached copy in a viewer app. Printing
 * runs on the UI thread. Saving decodes and writes on a new thread and resolves from there with
 * where the file went and whether a viewer opened.
 */
package com.britezo.app;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Things a web page cannot do properly - printing and saving to a
 * Downloads folder. */
@CapacitorPlugin(name = "BriteZoApp")
public class AppPlugin extends Plugin {

    @PluginMethod
    public void print(PluginCall call) {
        String name = call.getString("title", "BriteZo");
        // WebView and print calls must run on the UI thread, so the work is posted there; the call
        // resolves once the print request is made, not when printing finishes.
        getActivity().runOnUiThread(() -> {
            try {
                PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter adapter = getBridge().getWebView().createPrintDocumentAdapter(name);
                PrintAttributes attrs = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
                pm.print(name, adapter, attrs);
                call.resolve();
            } catch (Exception e) {
                call.reject("Could not open printing: " + e.getMessage());
            }
        });
    }

    /** A file name that cannot be taken as a path; only a .jpg with image/jpeg
     * or a .pdf with application/pdf passes. */
    static boolean okFile(String name, String mime) {
        if (name == null || mime == null) return false;
        // The name must start with a letter or digit and be 1 to 120 characters of letters,
        // digits, dot, underscore and hyphen, so "trip_12.pdf" passes while "../a.pdf", "a..b.pdf"
        // and "scan.jpeg" fail.
        return name.matches("^[A-Za-z0-9][A-Za-z0-9._-]{0,119}$")
            && !name.contains("..")
            && ( (mime.equals("image/jpeg") && name.endsWith(".jpg"))
              || (mime.equals("application/pdf") && name.endsWith(".pdf")) );
    }

    /**
     * 25 MiB, that is 26,214,400 bytes, compared against the estimated decoded size in saveFile.
     */
    static final long MAX_BYTES = 25L * 1024 * 1024;

    /** Write a file into a Downloads folder, filed under BriteZo, then open it. */
    @PluginMethod
    public void saveFile(PluginCall call) {
        String name = call.getString("name");
        String mime = call.getString("mime");
        String b64  = call.getString("data");
        if (!okFile(name, mime) || b64 == null) {
            call.reject("This file can't be saved."); return;
        }
        // Every 4 base64 characters decode to at most 3 bytes, so 3/4 of the length bounds the
        // decoded size; the long cast keeps the multiplication from overflowing int.
        if ((long) b64.length() * 3 / 4 > MAX_BYTES) {
            call.reject("This file is too big."); return;
        }
        Context ctx = getContext();
        // Decoding and disk writes run off the calling thread, and the call is resolved or
        // rejected from this thread.
        new Thread(() -> {
            try {
                byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                String where;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver cr = ctx.getContentResolver();
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BriteZo");
                    // IS_PENDING set to 1 hides the entry from other apps while the bytes are
                    // written; the update below sets it to 0 to publish it.
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (uri == null) throw new IllegalStateException("no place in Downloads");
                    try (OutputStream os = cr.openOutputStream(uri)) {
                        if (os == null) throw new IllegalStateException("Downloads can't be written");
                        os.write(bytes);
                    }
                    cv.clear();
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    cr.update(uri, cv, null, null);
                    where = "Downloads/BriteZo";
                } else {
                    // Android 9 and older writes into the app's own Downloads folder.
                    File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // getExternalFilesDir returns null when shared storage is unavailable, so the
                    // internal files directory is used instead; a file of the same name is
                    // overwritten.
                    if (dir == null) dir = new File(ctx.getFilesDir(), "Download");
                    dir.mkdirs();
                    File f = new File(dir, name);
                    try (FileOutputStream os = new FileOutputStream(f)) { os.write(bytes); }
                    where = "BriteZo's Downloads folder";
                }
                // Also open it right away, from a cache copy shared through the FileProvider.
                File shareDir = new File(ctx.getCacheDir(), "shared"); shareDir.mkdirs();
                // The viewer gets a content URI for this cache copy, which overwrites any earlier
                // copy with the same name.
                File shareFile = new File(shareDir, name);
                try (FileOutputStream os = new FileOutputStream(shareFile)) { os.write(bytes); }
                // The authority must match the FileProvider declared for this package, named as
                // the package name plus ".fileprovider".
                Uri cu = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", shareFile);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
                Intent view = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(cu, mime)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                boolean opened = false;
                // If no installed app handles this MIME type, the file stays saved and opened
                // stays false.
                try { getActivity().startActivity(view); opened = true; }
                catch (ActivityNotFoundException ignored) { /* saved is enough */ }
                JSObject res = new JSObject();
                res.put("where", where);
                res.put("opened", opened);
                call.resolve(res);
            } catch (Exception e) {
                // Any failure, such as bad base64, a null MediaStore URI or a write error, rejects
                // the call with the exception's message.
                call.reject("Could not save the file: " + e.getMessage());
            }
        }).start();
    }
}
