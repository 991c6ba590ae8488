/*
 * Turns a page URL into the URL of the folder that holds it, and falls back to a fixed site on any
 * parse error.
 */
package com.britezo.app;

import java.net.URL;

/** The website folder derived from a site URL. */
final class AppBase {
    private AppBase() {}

    static final String FALLBACK = "https://trucks.example/app";

    static String of(String siteUrl) {
        try {
            URL u = new URL(siteUrl);
            String p = u.getPath() == null ? "" : u.getPath();
            int s = p.lastIndexOf('/');
            String with = s > 0 ? p.substring(0, s) : "";
            return u.getProtocol() + "://" + u.getAuthority() + with;
        } catch (Exception e) {
            return FALLBACK;
        }
    }

    /** Just the folder's path, no host. */
    static String path(String siteUrl) {
        try {
            // For the fallback this yields "/app".
            String p = new URL(of(siteUrl)).getPath();
            return p == null ? "" : p;
        } catch (Exception e) {
            return "";
        }
    }
}
