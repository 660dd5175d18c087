package kr.co.selraria.order.start

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * The host's installer session: once the app is the device owner, a committed session is answered as Android
 * answers a device owner's session that needs no user action. Its status receiver gets the session's
 * EXTRA_SESSION_ID and STATUS_SUCCESS. Nothing is installed. Otherwise Robolectric's own answer stands.
 */
@Implements(PackageInstaller.Session::class)
class OwnerInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        // A missing DevicePolicyManager gives null, which also fails != true and falls back to
        // Robolectric's commit, as for an app that is not the device owner.
        if (app.getSystemService(DevicePolicyManager::class.java)?.isDeviceOwnerApp(app.packageName) != true) {
            return super.commit(statusReceiver)
        }
        // getDeclaredField sees only fields declared on the named class, so the lookup names
        // ShadowSession, not this subclass.
        val sessionId = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId")
            .apply { isAccessible = true }.getInt(this)
        val status = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, app.packageName)
        statusReceiver.sendIntent(app, 0, status, null, null)
    }
}
