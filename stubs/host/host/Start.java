/*
 * The start: runs the app as its users do, MainActivity under Robolectric (the phone) with the site
 * stand-in on localhost, driven by a plain text file of steps (-Dsteps=FILE, one step a line, # for
 * notes). It does the page's part and the phone user's part and prints what happens. Steps:
 *   call PLUGIN METHOD {json}     a site page calls a plugin (listen PLUGIN EVENT to get its events)
 *   login DRIVER / remove DRIVER  the driver logs in on the site (session cookie) / is removed by the owner
 *   push key=value ...            a push message reaches PushService (title, body, urgent, phone, link, tag)
 *   link PATH                     an intent with tn_link opens the app
 *   back [home|back|root|handled] back is pressed; the page's hook answers, or there is none
 *   history                       the WebView has a page to go back to
 *   allow / installed             installs from the app are allowed / the phone installs the update
 *   face OPEN PITCH YAW MOUTH SEC / noface SEC / covered SEC   what the front camera sees
 *   ok                            "I'm OK" is tapped on the alarm screen
 *   grant                         the user allows what the app last asked for (its permission request)
 *   gps LAT LNG                   the phone's GPS gets a fix
 *   wait SEC                      time passes on the phone (its clock moves on)
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import landmarks.FaceDetector;
import site.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Site site = new Site(new File(System.getProperty("apks", "target/apks")));
        try {
            Host h = Host.start(true);
            int seen = 0;
            for (String line : Files.readAllLines(new File(System.getProperty("steps")).toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String[] w = line.split("\\s+");
                step(h, site, w, line);
                h.step(300);
                for (; seen < site.requests.size(); seen++) System.out.println("site " + site.requests.get(seen));
            }
        } finally {
            site.stop();
        }
    }

    private static void step(Host h, Site site, String[] w, String line) throws Exception {
        WebView web = h.main.get().getBridge().getWebView();
        switch (w[0]) {
            case "call": h.call(w[1], w[2], w.length > 3 ? line.split("\\s+", 4)[3] : "{}"); break;
            case "listen": h.listen(w[1], w[2]); break;
            case "login":
                CookieManager.getInstance().setCookie("http://localhost:" + Site.PORT + "/app", "session=" + site.login(w[1]));
                break;
            case "remove": site.remove(w[1]); break;
            case "push": h.push(line.substring(5)); break;
            case "link": h.link(w[1]); break;
            case "history": shadowOf(web).setCanGoBack(true); break;
            case "back": h.back(w.length > 1 ? w[1] : null); break;
            case "allow": shadowOf(h.app.getPackageManager()).setCanRequestPackageInstalls(true); break;
            case "installed": h.installed(); break;
            case "face":
                FaceDetector.place(new FaceDetector.Face(Float.parseFloat(w[1]), Float.parseFloat(w[1]),
                        Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4])));
                h.camera((long) (Double.parseDouble(w[5]) * 1000), false);
                break;
            case "noface": FaceDetector.place(null); h.camera((long) (Double.parseDouble(w[1]) * 1000), false); break;
            case "covered": FaceDetector.place(null); h.camera((long) (Double.parseDouble(w[1]) * 1000), true); break;
            case "ok": {
                ViewGroup content = h.alarmScreen.get().findViewById(android.R.id.content);
                ViewGroup screen = (ViewGroup) content.getChildAt(0);
                for (int i = 0; i < screen.getChildCount(); i++)
                    if (screen.getChildAt(i) instanceof Button) screen.getChildAt(i).performClick();
                break;
            }
            case "wait": h.waitFor((long) (Double.parseDouble(w[1]) * 1000)); break;
            case "grant": h.grant(); break;
            case "gps": h.gps(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            default: System.out.println("unknown step: " + line);
        }
    }
}
