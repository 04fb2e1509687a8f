/*
 * Runs the in-app update screen, which is shown before the app continues. onCreate reads the
 * pending release. If there is none, it forwards at once. Otherwise it fills in the title,
 * version, size and notes, then waits for the user. Tapping install calls start(), which first
 * makes sure the app may install packages; onResume picks this up again once the permission is
 * granted. start() then reuses or downloads the package, shows progress and passes the file to
 * installFile. The result of the install arrives later through WolfUpdater.installStatus, which is
 * collected only while the activity is started. continueToApp is the way out to the forwarded
 * intent.
 */
package com.elvarex.cloudstream3.ui.wolf.activation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.Formatter
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.ActivityWolfUpdateBinding
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import com.elvarex.cloudstream3.wolf.platform.WolfRelease
import com.elvarex.cloudstream3.wolf.platform.WolfUpdateException
import com.elvarex.cloudstream3.wolf.platform.WolfUpdater
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shown when a newer build is pending. An optional update can be skipped;
 * a required one closes the app on back instead of continuing.
 */
class WolfUpdateActivity : FragmentActivity() {
    companion object {
        private const val EXTRA_NEXT = "wolf_next_intent"

        /**
         * Builds the launch intent. next is the intent to open when this screen is done; when it
         * is null no extra is added, and continueToApp then just finishes.
         */
        fun intent(context: Context, next: Intent?): Intent {
            return Intent(context, WolfUpdateActivity::class.java).apply {
                if (next != null) putExtra(EXTRA_NEXT, next)
            }
        }
    }

    lateinit var binding: ActivityWolfUpdateBinding
        private set

    /**
     * Set in onCreate only when an update is pending. start() does nothing while it is null.
     */
    private var release: WolfRelease? = null
    /**
     * The running download coroutine. start() checks it to avoid a second download, and back
     * cancels it.
     */
    private var job: Job? = null
    /**
     * A completed download, kept so that a retry after a failed install skips downloading again.
     */
    private var downloaded: File? = null
    /**
     * Set when the user is sent to system settings for install permission, so that onResume can
     * restart start() once they return.
     */
    private var waitingForPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, ahead of any string lookup.
        CommonActivity.updateLocale(this)
        super.onCreate(savedInstanceState)

        val pending = WolfActivation.pendingUpdate(this)
        // On this path the binding is never inflated and no view is set up.
        if (pending == null) {
            continueToApp()
            return
        }
        release = pending

        binding = ActivityWolfUpdateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Called before installStatus is collected below.
        WolfUpdater.resetStatus()

        binding.wolfUpdateTitle.setText(
            if (pending.required) R.string.wolf_update_required else R.string.wolf_update_available
        )
        binding.wolfUpdateVersion.text = buildString {
            // The version is wrapped in Unicode left-to-right isolate marks, so its digits and
            // dots keep their order inside a right-to-left translation.
            append(getString(R.string.wolf_update_version, "\u2066${pending.versionName}\u2069"))
            pending.sizeBytes?.let {
                append("  ·  ")
                append(getString(R.string.wolf_update_size, Formatter.formatShortFileSize(this@WolfUpdateActivity, it)))
            }
        }
        binding.wolfUpdateBody.isVisible = pending.required
        binding.wolfUpdateBody.setText(R.string.wolf_update_required_body)

        // Prefers notes in the UI language and falls back to the other language when those are
        // blank. If both are blank the notes view is hidden.
        val notes = if (AnimeTvLanguage.isArabic(this)) {
            pending.notesAr.ifBlank { pending.notesEn }
        } else {
            pending.notesEn.ifBlank { pending.notesAr }
        }.trim()
        binding.wolfUpdateNotes.text = notes
        binding.wolfUpdateNotes.isVisible = notes.isNotEmpty()

        binding.wolfUpdateLater.isVisible = !pending.required
        binding.wolfUpdateLater.setOnClickListener { continueToApp() }
        binding.wolfUpdateInstall.setOnClickListener { start() }
        binding.wolfUpdateInstall.requestFocus()

        // Back cancels any download. A required update then closes the whole task with
        // finishAffinity, while an optional one continues into the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                job?.cancel()
                if (pending.required) finishAffinity() else continueToApp()
            }
        })

        lifecycleScope.launch {
            // Collection restarts each time the activity starts and is cancelled when it stops, so
            // status changes only update views while the screen is started.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                WolfUpdater.installStatus.collect { status ->
                    when (status) {
                        WolfUpdater.InstallStatus.Idle -> Unit
                        WolfUpdater.InstallStatus.WaitingForUser ->
                            setStatus(getString(R.string.wolf_update_confirm))
                        WolfUpdater.InstallStatus.Success -> Unit
                        is WolfUpdater.InstallStatus.Failed -> {
                            // No message means the user cancelled the system dialog.
                            val message = status.message
                            // A failure without a message is shown as a neutral cancellation. One
                            // with a message shows the generic install error in red. Either way
                            // the install button is enabled again for a retry.
                            setStatus(
                                if (message == null) getString(R.string.wolf_update_cancelled)
                                else getString(R.string.wolf_update_error_install),
                                error = message != null,
                            )
                            binding.wolfUpdateInstall.isEnabled = true
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Fires when the user comes back from the settings screen, but only if the permission has
        // now been granted.
        if (waitingForPermission && WolfUpdater.canInstall(this)) {
            waitingForPermission = false
            start()
        }
    }

    fun setStatus(text: String?, error: Boolean = false) {
        binding.wolfUpdateStatus.text = text.orEmpty()
        // ARGB literals converted to Int: red for errors, grey otherwise.
        binding.wolfUpdateStatus.setTextColor(if (error) 0xFFFF6B70.toInt() else 0xFF9AA0A8.toInt())
    }

    private fun start() {
        val pending = release ?: return
        // Repeated taps are ignored while a download is still running.
        if (job?.isActive == true) return

        if (!WolfUpdater.canInstall(this)) {
            waitingForPermission = true
            setStatus(getString(R.string.wolf_update_permission))
            // The per-app install-sources settings screen exists only from API 26. runCatching
            // drops the failure if starting it throws. In both cases the permission message stays
            // on screen.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                runCatching {
                    startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName"),
                        )
                    )
                }
            }
            return
        }

        // Stays disabled until a failure handler enables it again.
        binding.wolfUpdateInstall.isEnabled = false
        // Reuse an earlier download if it is still on disk.
        val existing = downloaded?.takeIf { it.isFile }
        if (existing != null) {
            installFile(existing)
            return
        }

        binding.wolfUpdateProgress.isVisible = true
        binding.wolfUpdateProgress.progress = 0
        job = lifecycleScope.launch {
            try {
                val file = WolfUpdater.download(this@WolfUpdateActivity, pending) { received, total ->
                    runOnUiThread {
                        if (total != null && total > 0) {
                            // Progress is in thousandths. For example, received 3,500,000 of total
                            // 7,000,000 gives 500, which is shown as 50 percent.
                            val permille = (received * 1000 / total).toInt().coerceIn(0, 1000)
                            binding.wolfUpdateProgress.isIndeterminate = false
                            binding.wolfUpdateProgress.progress = permille
                            binding.wolfUpdateStatus.text =
                                getString(R.string.wolf_update_downloading, permille / 10)
                        } else {
                            // With an unknown or zero total, the bar becomes indeterminate and the
                            // bytes received so far are shown instead.
                            binding.wolfUpdateProgress.isIndeterminate = true
                            binding.wolfUpdateStatus.text = getString(
                                R.string.wolf_update_downloading_unknown,
                                Formatter.formatShortFileSize(this@WolfUpdateActivity, received),
                            )
                        }
                    }
                }
                // Cached before installing, so a retry after an install failure reuses the file.
                downloaded = file
                setStatus(getString(R.string.wolf_update_verifying))
                installFile(file)
            } catch (e: WolfUpdateException) {
                // Only WolfUpdateException is handled here. It hides the bar and allows another
                // try.
                binding.wolfUpdateProgress.isVisible = false
                binding.wolfUpdateInstall.isEnabled = true
                setStatus(errorText(e.reason), error = true)
            }
        }
    }

    /**
     * Errors thrown at once are shown here. The later outcome comes through installStatus.
     */
    private fun installFile(file: File) {
        try {
            WolfUpdater.install(this, file)
        } catch (e: WolfUpdateException) {
            binding.wolfUpdateInstall.isEnabled = true
            setStatus(errorText(e.reason), error = true)
        }
    }

    /**
     * Maps each failure reason to a message. Four reasons about the package itself share one
     * generic message.
     */
    private fun errorText(reason: WolfUpdateException.Reason): String = getString(
        when (reason) {
            WolfUpdateException.Reason.NO_CHECKSUM -> R.string.wolf_update_error_no_checksum
            WolfUpdateException.Reason.CHECKSUM_MISMATCH -> R.string.wolf_update_error_checksum
            WolfUpdateException.Reason.SIGNATURE_MISMATCH -> R.string.wolf_update_error_signature
            WolfUpdateException.Reason.DOWNLOAD_FAILED -> R.string.wolf_update_error_download
            WolfUpdateException.Reason.INSTALL_FAILED -> R.string.wolf_update_error_install
            WolfUpdateException.Reason.INVALID_APK,
            WolfUpdateException.Reason.WRONG_APP,
            WolfUpdateException.Reason.NOT_NEWER,
            WolfUpdateException.Reason.BAD_URL -> R.string.wolf_update_error_package
        },
    )

    /**
     * This is the exit for the skip button, for back on an optional update, and for the case with
     * nothing pending.
     */
    private fun continueToApp() {
        @Suppress("DEPRECATION")
        val next = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // The typed getParcelableExtra overload is used from API 33. Older versions use the
            // deprecated untyped call.
            intent.getParcelableExtra(EXTRA_NEXT, Intent::class.java)
        } else {
            intent.getParcelableExtra<Intent>(EXTRA_NEXT)
        }
        if (next != null) {
            // CLEAR_TASK together with NEW_TASK clears the current task and starts next as its new
            // root. Without a forwarded intent, this screen simply finishes.
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(next)
        }
        finish()
    }
}
