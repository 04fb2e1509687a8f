/*
 * Checks the update screen's download and install path against the release the stub server offers.
 * checkForUpdate runs before each test so that pendingUpdate has a release. The first test
 * downloads it, registers its archive info with the shadow package manager, starts an install
 * session from the screen, then plays the system installer's two replies through the PendingIntent
 * the commit registered. The second test denies the install permission and expects the screen to
 * open the unknown-sources settings without creating a session.
 */
package com.elvarex.cloudstream3.ui.wolf.activation

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.text.format.Formatter
import android.widget.TextView
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import com.elvarex.cloudstream3.wolf.platform.WolfUpdater
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The update screen with the release that the licence-platform stand-in offers. */
@RunWith(RobolectricTestRunner::class)
class WolfUpdateActivityTest {
    @After
    fun end() = endScreens()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Action put in the installer's confirmation intent; the app is expected to start that intent
     * as given.
     */
    private val CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL"

    @Before
    fun offerTheStandInsRelease() {
        StubServer.start()
        // Blocks until the update check has finished, so each test starts with the offered release
        // stored.
        runBlocking { WolfActivation.checkForUpdate(app) }
    }

    private fun settle(until: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(25)
        }
    }

    @Test
    fun theOfferedUpdateDownloadsVerifiesAndReachesTheInstaller() {
        // Robolectric cannot read APK signatures (native zip), so the package manager is handed the
        // archive as it parses without them, under the path the download is saved to.
        val release = WolfActivation.pendingUpdate(app)!!
        // Downloads synchronously, ignoring progress; the saved path is where the archive info is
        // registered next.
        val saved = runBlocking { WolfUpdater.download(app, release) { _, _ -> } }.absolutePath
        shadowOf(app.packageManager).setPackageArchiveInfo(saved, app.packageManager.getPackageArchiveInfo(saved, 0))
        // With the permission granted, the install click goes straight to a session instead of the
        // settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val screen = startScreen(WolfUpdateActivity::class.java).get()
        // The version sits between Unicode directional isolate marks so it keeps its order inside
        // right-to-left text. The size uses the platform's short file-size format of the release's
        // byte count.
        assertEquals(app.getString(R.string.wolf_update_version, "\u20661.5.4\u2069") + "  ·  " +
            app.getString(R.string.wolf_update_size, Formatter.formatShortFileSize(app, release.sizeBytes!!)),
            screen.binding.wolfUpdateVersion.text.toString())
        screen.binding.wolfUpdateInstall.performClick()
        val installer = app.packageManager.packageInstaller
        // Wait until a session exists; single then requires exactly one, made for this app's
        // package.
        settle { installer.allSessions.isNotEmpty() }
        val session = installer.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)

        // The system installer answers through the PendingIntent that the commit handed it: first
        // it asks for the user's confirmation, then reports success.
        val answer = PendingIntent.getBroadcast(app, session.sessionId,
            Intent(app, WolfUpdater.InstallReceiver::class.java).setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        // The lookup above uses FLAG_NO_CREATE, so it only finds the broadcast the commit
        // registered with the session id as request code, and the !! fails otherwise. A
        // pending-user-action status with a nested intent should make the screen show the confirm
        // text and start that intent.
        answer.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent(CONFIRM_INSTALL)))
        settle { screen.binding.wolfUpdateStatus.text == app.getString(R.string.wolf_update_confirm) }
        assertEquals(app.getString(R.string.wolf_update_confirm), screen.binding.wolfUpdateStatus.text.toString())
        assertEquals(CONFIRM_INSTALL, shadowOf(app).nextStartedActivity.action)

        // A success status must move WolfUpdater.installStatus to Success.
        answer.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        settle { WolfUpdater.installStatus.value == WolfUpdater.InstallStatus.Success }
        assertEquals(WolfUpdater.InstallStatus.Success, WolfUpdater.installStatus.value)
    }

    @Test
    fun withoutTheInstallPermissionItsSettingsScreenIsOpened() {
        // Without the permission, the click shows the permission message and opens
        // ACTION_MANAGE_UNKNOWN_APP_SOURCES.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val screen = startScreen(WolfUpdateActivity::class.java).get()
        screen.binding.wolfUpdateInstall.performClick()
        assertEquals(app.getString(R.string.wolf_update_permission), screen.findViewById<TextView>(R.id.wolf_update_status).text.toString())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).nextStartedActivity.action)
        // No install session is created while the permission is missing.
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
