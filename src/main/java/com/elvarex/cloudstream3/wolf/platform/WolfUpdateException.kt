package com.elvarex.cloudstream3.wolf.platform

/**
 * فشل في التحقق من التحديث أو تثبيته؛ الرسالة الافتراضية اسم السبب.
 */
class WolfUpdateException(val reason: Reason, message: String? = null) : Exception(message ?: reason.name) {
    /**
     * The reason name, such as NO_CHECKSUM, is the message when none is given.
     */
    enum class Reason {
        NO_CHECKSUM,
        BAD_URL,
        DOWNLOAD_FAILED,
        CHECKSUM_MISMATCH,
        INVALID_APK,
        WRONG_APP,
        NOT_NEWER,
        SIGNATURE_MISMATCH,
        INSTALL_FAILED,
    }
}
