package com.elvarex.cloudstream3.wolf.platform

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * Downloads a [WolfRelease], verifies it, and hands it to the system package installer.
 * Every check failure is thrown as a [WolfUpdateException]; the installer's own answer arrives
 * later through [installStatus].
 */
object WolfUpdater {

    /** State of the last hand-off to the system package installer. */
    sealed interface InstallStatus {
        /** Nothing pending, or the status was reset. */
        data object Idle : InstallStatus

        /** The system asked for confirmation and its dialog was started. */
        data object WaitingForUser : InstallStatus

        /** The installer reported success. */
        data object Success : InstallStatus

        /** The install did not happen. A null [message] means the user cancelled. */
        data class Failed(val message: String?) : InstallStatus
    }

    private val status = MutableStateFlow<InstallStatus>(InstallStatus.Idle)

    /** Written by [install] and [InstallReceiver]; shared by every screen that collects it. */
    val installStatus: StateFlow<InstallStatus> = status.asStateFlow()

    // Downloads are throttled to one progress report per interval, plus a first and a last one.
    private const val PROGRESS_INTERVAL_NANOS = 100_000_000L

    /** Sets [installStatus] back to [InstallStatus.Idle]. */
    fun resetStatus() {
        status.value = InstallStatus.Idle
    }

    /**
     * Whether this app may install packages. From Android 8.0 this is the per-app unknown-sources
     * permission; before it, the device-wide unknown-sources setting.
     */
    fun canInstall(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            @Suppress("DEPRECATION")
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
        }
    }

    /**
     * Downloads [release] into the app's cache and returns the verified file.
     *
     * The checksum and URL are checked before any request: a release without a usable SHA-256 is
     * refused with NO_CHECKSUM, and a URL that is not https with BAD_URL. [onProgress] gets the
     * bytes received and the expected total (sizeBytes, else the announced length, else null); it
     * is called on a background thread. A size that differs from sizeBytes, an HTTP error or any
     * I/O error is DOWNLOAD_FAILED, and a SHA-256 that differs is CHECKSUM_MISMATCH. A partial
     * file is deleted on failure and on cancellation.
     */
    suspend fun download(
        context: Context,
        release: WolfRelease,
        onProgress: (received: Long, total: Long?) -> Unit,
    ): File {
        // A malformed checksum could never match, so it counts as missing.
        val expected = release.sha256?.trim()?.lowercase()
            ?.takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
            ?: throw WolfUpdateException(WolfUpdateException.Reason.NO_CHECKSUM)
        val url = release.apkUrl.trim().toHttpUrlOrNull()?.takeIf { WolfPlatformApi.isAllowedUrl(it) }
            ?: throw WolfUpdateException(WolfUpdateException.Reason.BAD_URL)
        val sizeBytes = release.sizeBytes?.takeIf { it > 0 }

        return withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "wolf_update")
            // Leftovers of earlier downloads are removed so only one APK is ever kept.
            dir.listFiles()?.forEach { it.delete() }
            dir.mkdirs()
            val part = File(dir, "wolf-${release.versionCode}.apk.part")
            val target = File(dir, "wolf-${release.versionCode}.apk")
            try {
                val digest = fetch(url, sizeBytes, part, onProgress)
                if (digest.toHex() != expected) {
                    throw WolfUpdateException(WolfUpdateException.Reason.CHECKSUM_MISMATCH)
                }
                if (!part.renameTo(target)) {
                    throw WolfUpdateException(WolfUpdateException.Reason.DOWNLOAD_FAILED, "Could not move the download")
                }
                target
            } catch (e: Exception) {
                part.delete()
                when (e) {
                    is WolfUpdateException, is CancellationException -> throw e
                    else -> throw WolfUpdateException(WolfUpdateException.Reason.DOWNLOAD_FAILED, e.message)
                }
            }
        }
    }

    /** Streams [url] into [out] and returns the SHA-256 of the bytes written. Runs on IO. */
    private suspend fun fetch(
        url: HttpUrl,
        sizeBytes: Long?,
        out: File,
        onProgress: (received: Long, total: Long?) -> Unit,
    ): ByteArray {
        val request = Request.Builder().url(url).get().build()
        return WolfPlatformApi.downloadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw WolfUpdateException(WolfUpdateException.Reason.DOWNLOAD_FAILED, "HTTP ${response.code}")
            }
            val body = response.body
            val announced = body.contentLength().takeIf { it > 0 }
            if (sizeBytes != null && announced != null && announced != sizeBytes) {
                throw WolfUpdateException(WolfUpdateException.Reason.DOWNLOAD_FAILED, "Size $announced, expected $sizeBytes")
            }
            val total = sizeBytes ?: announced
            val digest = MessageDigest.getInstance("SHA-256")
            var received = 0L
            onProgress(0L, total)
            var lastReport = System.nanoTime()
            body.byteStream().use { input ->
                FileOutputStream(out).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Lets a cancelled coroutine stop between chunks.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        received += read
                        if (sizeBytes != null && received > sizeBytes) {
                            throw WolfUpdateException(WolfUpdateException.Reason.DOWNLOAD_FAILED, "More than $sizeBytes bytes")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        val now = System.nanoTime()
                        if (now - lastReport >= PROGRESS_INTERVAL_NANOS) {
                            lastReport = now
                            onProgress(received, total)
                        }
                    }
                }
            }
            if (sizeBytes != null && received != sizeBytes) {
                throw WolfUpdateException(WolfUpdateException.Reason.DOWNLOAD_FAILED, "Size $received, expected $sizeBytes")
            }
            onProgress(received, total)
            digest.digest()
        }
    }

    /**
     * Checks the APK in [file] and commits it to a PackageInstaller session.
     *
     * The archive must parse (INVALID_APK), carry this app's package name (WRONG_APP), have a
     * higher versionCode than the installed app (NOT_NEWER), and be signed by the installed app's
     * signer when both signatures can be read (SIGNATURE_MISMATCH). A session error is
     * INSTALL_FAILED. After the commit, [InstallReceiver] reports the outcome in [installStatus].
     * Runs on the calling thread.
     */
    fun install(context: Context, file: File) {
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

        @Suppress("DEPRECATION")
        val archive: PackageInfo = (if (file.isFile) pm.getPackageArchiveInfo(file.absolutePath, flags) else null)
            ?: throw WolfUpdateException(WolfUpdateException.Reason.INVALID_APK)
        if (archive.packageName != context.packageName) {
            throw WolfUpdateException(WolfUpdateException.Reason.WRONG_APP)
        }
        @Suppress("DEPRECATION")
        val installed: PackageInfo = try {
            pm.getPackageInfo(context.packageName, flags)
        } catch (e: PackageManager.NameNotFoundException) {
            throw WolfUpdateException(WolfUpdateException.Reason.INSTALL_FAILED, e.message)
        }
        if (PackageInfoCompat.getLongVersionCode(archive) <= PackageInfoCompat.getLongVersionCode(installed)) {
            throw WolfUpdateException(WolfUpdateException.Reason.NOT_NEWER)
        }
        if (signaturesMatch(installed, archive) == false) {
            throw WolfUpdateException(WolfUpdateException.Reason.SIGNATURE_MISMATCH)
        }

        // A fresh Idle means a repeated identical result is still emitted to collectors.
        status.value = InstallStatus.Idle
        val installer = pm.packageInstaller
        var sessionId = -1
        try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                setSize(file.length())
            }
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { output ->
                    file.inputStream().use { it.copyTo(output) }
                    session.fsync(output)
                }
                // The installer fills in the status extras, so the PendingIntent must be mutable.
                val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                val callback = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, InstallReceiver::class.java).setPackage(context.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or mutable,
                )
                session.commit(callback.intentSender)
            }
        } catch (e: Exception) {
            if (sessionId != -1) runCatching { installer.abandonSession(sessionId) }
            throw WolfUpdateException(WolfUpdateException.Reason.INSTALL_FAILED, e.message)
        }
    }

    /**
     * Compares the signers of the installed app and the archive. Returns null when either side
     * cannot be read. From Android 9 a single-signer archive may carry a rotated key whose history
     * includes the installed signer; multiple signers must match exactly.
     */
    private fun signaturesMatch(installed: PackageInfo, archive: PackageInfo): Boolean? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val mine = installed.signingInfo ?: return null
            val theirs = archive.signingInfo ?: return null
            val current = digests(mine.apkContentsSigners) ?: return null
            if (theirs.hasMultipleSigners()) {
                val signers = digests(theirs.apkContentsSigners) ?: return null
                return signers == current
            }
            val lineage = digests(theirs.signingCertificateHistory) ?: return null
            return current.size == 1 && current.single() in lineage
        }
        @Suppress("DEPRECATION")
        val current = digests(installed.signatures) ?: return null
        @Suppress("DEPRECATION")
        val signers = digests(archive.signatures) ?: return null
        return signers == current
    }

    /** SHA-256 hex of each certificate, or null when there are none. */
    private fun digests(signatures: Array<Signature>?): Set<String>? {
        if (signatures.isNullOrEmpty()) return null
        return signatures.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toHex() }.toSet()
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * Receives the PackageInstaller result for a committed session. Starts the system
     * confirmation dialog when the installer asks for it and maps the rest to [installStatus].
     * Must be declared in the manifest, not exported.
     */
    class InstallReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (val code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    }
                    if (confirm == null) {
                        status.value = InstallStatus.Failed("No confirmation intent")
                        return
                    }
                    status.value = InstallStatus.WaitingForUser
                    try {
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                        status.value = InstallStatus.Failed(e.message ?: "Could not open the installer")
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> status.value = InstallStatus.Success
                // Aborted covers the user declining the system dialog.
                PackageInstaller.STATUS_FAILURE_ABORTED -> status.value = InstallStatus.Failed(null)
                else -> status.value = InstallStatus.Failed(
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Install failed with status $code"
                )
            }
        }
    }
}
