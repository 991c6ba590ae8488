/*
 * The phone's package installer, as far as the app's update session needs it: a committed session
 * waits for the phone to install it (Host.installed), which then sends the session's status to the
 * receiver the app gave, instead of Robolectric's answer at once with no status.
 */
package host;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallSession extends ShadowPackageInstaller.ShadowSession {
    IntentSender committed;

    @Override
    @Implementation
    protected void commit(IntentSender statusReceiver) { committed = statusReceiver; }
}
