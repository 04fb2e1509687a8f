/*
 * Maps account error codes and status codes to localized strings from the app's resources. Unknown
 * error codes fall back to a generic message. EMAIL_FAILED and EMAIL_NOT_CONFIGURED share one
 * message.
 */
package com.elvarex.cloudstream3.wolf.account

import android.content.Context
import com.elvarex.cloudstream3.R

/** Localized message for an account error code. */
internal fun accountError(context: Context, error: String): String = context.getString(
    when (error) {
        "INVALID_EMAIL" -> R.string.wolf_account_err_invalid_email
        "RATE_LIMITED" -> R.string.wolf_account_err_rate
        "EMAIL_FAILED" -> R.string.wolf_account_err_email_failed
        "INVALID_OTP" -> R.string.wolf_account_err_invalid_otp
        "OTP_EXPIRED" -> R.string.wolf_account_err_otp_expired
        "TOO_MANY_ATTEMPTS" -> R.string.wolf_account_err_too_many
        "DEVICE_LIMIT" -> R.string.wolf_account_err_device_limit
        "ACCOUNT_SUSPENDED" -> R.string.wolf_account_err_suspended
        "ACCOUNT_EXPIRED" -> R.string.wolf_account_err_expired
        "NOT_REGISTERED" -> R.string.wolf_account_err_not_registered
        "EMAIL_NOT_CONFIGURED" -> R.string.wolf_account_err_email_failed
        "OFFLINE" -> R.string.wolf_account_err_offline
        else -> R.string.wolf_account_err_generic
    }
)

/**
 * Any status other than SUSPENDED or EXPIRED gets the active label, including an empty or unknown
 * string. For example, "PENDING" yields the active label.
 */
internal fun statusLabel(context: Context, status: String): String = context.getString(
    when (status) {
        "SUSPENDED" -> R.string.wolf_account_status_suspended
        "EXPIRED" -> R.string.wolf_account_status_expired
        else -> R.string.wolf_account_status_active
    }
)
