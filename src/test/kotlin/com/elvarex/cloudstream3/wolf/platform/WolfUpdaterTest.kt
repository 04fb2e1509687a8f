package com.elvarex.cloudstream3.wolf.platform

import android.content.pm.PackageManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** WolfUpdater's checks on the releases that the licence-platform stand-in serves. */
@RunWith(RobolectricTestRunner::class)
class WolfUpdaterTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The folder where downloads are written; the tampered-file test expects nothing to be left in
     * it.
     */
    private val cache get() = File(app.cacheDir, "wolf_update")

    @Before
    fun startStandIn() = StubServer.start()

    private val offered: WolfRelease get() = runBlocking { WolfActivation.checkForUpdate(app) }.update!!

    /**
     * The progress callback is ignored. A download that throws nothing makes the cast of null
     * fail, so the test fails too.
     */
    private fun refusal(release: WolfRelease): WolfUpdateException.Reason = runBlocking {
        runCatching { WolfUpdater.download(app, release) { _, _ -> } }.exceptionOrNull() as WolfUpdateException
    }.reason

    @Test
    fun aTamperedFileIsRefusedAndNotKept() {
        // The served bytes are not the ones the checksum names.
        assertEquals(WolfUpdateException.Reason.CHECKSUM_MISMATCH, refusal(offered.copy(sha256 = "0".repeat(64))))
        // listFiles gives null when the folder does not exist, so an absent folder passes as well
        // as an empty one.
        assertTrue(cache.listFiles().isNullOrEmpty())
    }

    @Test
    fun aFileOfAnotherSizeIsRefused() {
        val release = offered
        // A size one byte larger is reported as DOWNLOAD_FAILED rather than as a checksum
        // mismatch.
        assertEquals(WolfUpdateException.Reason.DOWNLOAD_FAILED, refusal(release.copy(sizeBytes = release.sizeBytes!! + 1)))
    }

    @Test
    fun aReleaseWithoutChecksumOrHttpsIsRefused() {
        val release = offered
        // A missing checksum and a plain http URL are each refused, with different reasons.
        assertEquals(WolfUpdateException.Reason.NO_CHECKSUM, refusal(release.copy(sha256 = null)))
        assertEquals(WolfUpdateException.Reason.BAD_URL, refusal(release.copy(apkUrl = release.apkUrl.replace("https:", "http:"))))
    }

    @Test
    fun aBuildNoNewerThanThisOneIsNotInstalled() {
        // The TV channel's release is this build's own version.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // The cast requires an Answer result, and the release is read straight from its JSON.
        val tv = (runBlocking { WolfPlatformApi.latestRelease(app) } as WolfApiResult.Answer).json.getJSONObject("release")
        val release = WolfRelease(tv.getString("versionName"), tv.getInt("versionCode"), tv.getString("apkUrl"),
            tv.getString("sha256"), tv.getLong("sizeBytes"), "", "", false)
        // Unlike the cases above, this download is expected to succeed and returns the saved file.
        val file = runBlocking { WolfUpdater.download(app, release) { _, _ -> } }.absolutePath
        // Robolectric cannot read APK signatures (native zip): the archive as parsed without them.
        shadowOf(app.packageManager).setPackageArchiveInfo(file, app.packageManager.getPackageArchiveInfo(file, 0))
        val refused = runCatching { WolfUpdater.install(app, File(file)) }.exceptionOrNull() as WolfUpdateException
        // The version code equals the running build's, so install refuses it.
        assertEquals(WolfUpdateException.Reason.NOT_NEWER, refused.reason)
    }
}
