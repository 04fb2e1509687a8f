package com.elvarex.cloudstream3.wolf.platform

import android.content.Context
import java.io.File
import java.security.SecureRandom

/**
 * The stable install-scoped id, persisted as `wolf_install_id` in
 * `noBackupFilesDir`. It is an opaque 128-bit URL-safe random value; a missing or
 * malformed stored value is replaced by a freshly generated one.
 */
internal object WolfDeviceIdentity {

    private const val INSTALL_ID_FILE = "wolf_install_id"
    private val INSTALL_ID = Regex("^[A-Za-z0-9_-]{22,64}$")

    @Volatile
    private var cachedInstallId: String? = null

    /**
     * Together with the cache, this keeps concurrent first calls from minting two different ids.
     */
    @Synchronized
    fun installId(context: Context): String {
        cachedInstallId?.let { return it }
        val dir = context.noBackupFilesDir
        val file = File(dir, INSTALL_ID_FILE)
        // Trimming accepts a stored value that has a trailing newline or whitespace.
        val existing = file.takeIf { it.isFile }?.readText()?.trim()
        val id = if (existing != null && INSTALL_ID.matches(existing)) {
            existing
        } else {
            // 16 bytes encode to 22 characters, the regex minimum, so a minted id always matches
            // on a later read.
            val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val minted = WolfCodec.b64url(bytes)
            // If the write throws, nothing is cached and the next call tries again.
            file.writeText(minted)
            minted
        }
        cachedInstallId = id
        return id
    }
}
