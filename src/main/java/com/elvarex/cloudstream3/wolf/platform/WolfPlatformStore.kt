/*
 * Keeps account, licence, update, sync and clock-anchor values in one private SharedPreferences
 * file, with a getter and a saver for each. saveEntitlement always writes a clock anchor, and
 * saveAccount and noteServerTime write one when given a positive server time. trustedNow derives a
 * time from that anchor, which changes to the device clock cannot move within one boot, and
 * returns null when that time falls well behind the highest time it has seen. clearAccount removes
 * the account, licence and sync keys in one commit but keeps the clock anchor, then calls
 * QuranSync.
 */
package com.elvarex.cloudstream3.wolf.platform

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.elvarex.cloudstream3.wolf.quran.QuranSync

/** خزنة المنصة: الحساب والترخيص والتحديث والمزامنة والساعة الموثوقة. */
object WolfPlatformStore {
    private const val FILE = "wolf_platform"
    private const val ENTITLEMENT = "account_licence"
    /**
     * This key is only removed, in saveEntitlement, and is never read in this object.
     */
    private const val LEGACY_ENTITLEMENT = "entitlement"
    private const val UPDATE = "update"
    private const val OPTIONAL_PROMPTED = "optional_update_prompted"
    private const val LAST_EMAIL = "account_last_email"

    /**
     * Every accessor rereads through the application context, so the preferences do not depend on
     * which Context the caller passes.
     */
    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun entitlementToken(context: Context): String? =
        prefs(context).getString(ENTITLEMENT, null)

    fun saveEntitlement(context: Context, token: String, serverTime: Long) {
        val editor = prefs(context).edit()
        editor.putString(ENTITLEMENT, token)
        editor.remove(LEGACY_ENTITLEMENT)
        // commit writes the token synchronously before the anchor is recorded. Unlike saveAccount
        // and noteServerTime, this records the server time even when it is zero or negative.
        editor.commit()
        recordServerTime(context, serverTime)
    }

    // البريد الأخير لا يمسّه تسجيل الخروج.
    fun lastEmail(context: Context): String? =
        prefs(context).getString(LAST_EMAIL, null)

    fun saveLastEmail(context: Context, email: String) {
        prefs(context).edit().putString(LAST_EMAIL, email).apply()
    }

    fun updateJson(context: Context): String? = prefs(context).getString(UPDATE, null)

    fun saveUpdateJson(context: Context, json: String?) {
        val editor = prefs(context).edit()
        // Passing null removes the key, so updateJson returns null afterwards rather than a stale
        // value.
        if (json == null) editor.remove(UPDATE) else editor.putString(UPDATE, json)
        editor.apply()
    }

    /**
     * Returns 0 when no version has been stored.
     */
    fun optionalPromptedVersion(context: Context): Int =
        prefs(context).getInt(OPTIONAL_PROMPTED, 0)

    fun setOptionalPromptedVersion(context: Context, versionCode: Int) {
        prefs(context).edit().putInt(OPTIONAL_PROMPTED, versionCode).apply()
    }

    // ── الحساب والمزامنة ──
    private const val ACCOUNT_TOKEN = "account_token"
    private const val ACCOUNT_JSON = "account_profile"
    private const val SYNC_CURSOR = "sync_cursor"
    private const val SYNC_IMPORTED = "sync_imported"
    private const val SYNC_QUEUE = "sync_queue"

    fun accountToken(context: Context): String? =
        prefs(context).getString(ACCOUNT_TOKEN, null)

    fun saveAccount(context: Context, token: String?, profileJson: String?, serverTime: Long?) {
        val editor = prefs(context).edit()
        // A blank token removes the stored token but leaves any earlier sign-out reason in place.
        // Only a non-blank token clears that reason.
        if (token.isNullOrBlank()) editor.remove(ACCOUNT_TOKEN) else {
            editor.putString(ACCOUNT_TOKEN, token)
            // توكن جديد يمحو سبب الخروج السابق.
            editor.remove(SIGNED_OUT_REASON)
        }
        if (profileJson.isNullOrBlank()) editor.remove(ACCOUNT_JSON) else editor.putString(ACCOUNT_JSON, profileJson)
        // The token and profile changes land in a single synchronous commit. A null or
        // non-positive serverTime leaves the existing anchor untouched.
        editor.commit()
        if (serverTime != null && serverTime > 0) recordServerTime(context, serverTime)
    }

    fun accountJson(context: Context): String? =
        prefs(context).getString(ACCOUNT_JSON, null)

    fun syncCursor(context: Context): Long =
        prefs(context).getLong(SYNC_CURSOR, 0L)

    fun saveSyncCursor(context: Context, cursor: Long) {
        prefs(context).edit().putLong(SYNC_CURSOR, cursor).apply()
    }

    fun syncImported(context: Context): Boolean =
        prefs(context).getBoolean(SYNC_IMPORTED, false)

    fun markSyncImported(context: Context) {
        prefs(context).edit().putBoolean(SYNC_IMPORTED, true).apply()
    }

    fun syncQueue(context: Context): String? = prefs(context).getString(SYNC_QUEUE, null)

    fun saveSyncQueue(context: Context, json: String?) {
        val editor = prefs(context).edit()
        if (json.isNullOrBlank()) editor.remove(SYNC_QUEUE) else editor.putString(SYNC_QUEUE, json)
        editor.apply()
    }

    // ── ساعة موثوقة لا يخدعها تغيير ساعة الجهاز ──
    // المرساة: وقت السيرفر مع elapsedRealtime ووقت الجهاز وعدّاد الإقلاع لحظة حفظه.
    private const val ANCHOR_SERVER = "clock_server"
    private const val ANCHOR_ELAPSED = "clock_elapsed"
    private const val ANCHOR_BOOT = "clock_boot"
    private const val ANCHOR_WALL = "clock_wall"
    private const val MAX_SEEN = "clock_max_seen"
    /**
     * This is 600,000 ms.
     */
    private const val BACKWARDS_TOLERANCE_MS = 10 * 60 * 1000L  // 10 دقائق سماحًا للرجوع

    /**
     * Returns -1 below API N, or when the setting is absent. trustedNow treats -1 as "same boot",
     * so the boot comparison is effectively skipped.
     */
    private fun bootCount(context: Context): Int =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            android.provider.Settings.Global.getInt(context.contentResolver, android.provider.Settings.Global.BOOT_COUNT, -1)
        else -1

    /** يحفظ وقت السيرفر مرساةً للساعة إن كان موجبًا. */
    fun noteServerTime(context: Context, serverTime: Long) {
        if (serverTime > 0) recordServerTime(context, serverTime)
    }

    /**
     * الزمن الموثوق، أو null إن رجع إلى ما قبل أكبر زمن معروف بأكثر من السماح.
     * بلا مرساة: وقت الجهاز.
     * الإقلاع نفسه: وقت السيرفر + elapsedRealtime المنقضي منذ المرساة.
     * إقلاع جديد: وقت السيرفر + (وقت الجهاز الآن − وقت الجهاز عند المرساة).
     */
    fun trustedNow(context: Context): Long? {
        val prefs = prefs(context)
        if (!prefs.contains(ANCHOR_SERVER)) return System.currentTimeMillis()
        val server = prefs.getLong(ANCHOR_SERVER, 0L)
        val anchorElapsed = prefs.getLong(ANCHOR_ELAPSED, 0L)
        val nowElapsed = SystemClock.elapsedRealtime()
        val nowBoot = bootCount(context)
        // Counts as the same boot only if elapsed time has not gone backwards and the boot counts
        // match. The stored value defaults to -2, so a missing anchor boot never matches a real
        // count. Example: server 1,000,000, anchorElapsed 5,000, nowElapsed 65,000 gives
        // 1,060,000.
        val perceived: Long = if (nowElapsed >= anchorElapsed && (nowBoot == -1 || nowBoot == prefs.getInt(ANCHOR_BOOT, -2))) {
            server + (nowElapsed - anchorElapsed)            // الإقلاع نفسه: لا ينخدع بتغيير ساعة الجهاز
        } else {
            val nowWall = System.currentTimeMillis()
            val bookmarkWall = prefs.getLong(ANCHOR_WALL, server)
            // Example: server 1,000,000, anchor wall time 900,000, current wall time 960,000 gives
            // 1,060,000. If the wall key is missing, it defaults to server, so the result equals
            // the current wall time.
            server - bookmarkWall + nowWall                  // إقلاع جديد: فرق ساعة الجهاز منذ المرساة
        }
        val lastKnown = prefs.getLong(MAX_SEEN, 0L)
        // Example with lastKnown 2,000,000: the limit is 1,400,000. A perceived value of 1,399,999
        // returns null, while 1,400,000 is returned but does not raise the ceiling.
        if (perceived < lastKnown - BACKWARDS_TOLERANCE_MS) return null   // ساعة رجعت للوراء
        // The ceiling only ever rises here, and apply writes it asynchronously.
        if (perceived > lastKnown) prefs.edit().putLong(MAX_SEEN, perceived).apply()
        return perceived
    }

    /**
     * MAX_SEEN is overwritten with serverTime even when that is lower than the previous ceiling,
     * so a fresh anchor can lower the backwards limit.
     */
    private fun recordServerTime(context: Context, serverTime: Long) {
        // commit: تُكتب المرساة فورًا.
        prefs(context).edit()
            .putLong(ANCHOR_SERVER, serverTime)
            .putLong(ANCHOR_ELAPSED, SystemClock.elapsedRealtime())
            .putLong(ANCHOR_WALL, System.currentTimeMillis())
            .putInt(ANCHOR_BOOT, bootCount(context))
            .putLong(MAX_SEEN, serverTime)
            .commit()
    }

    // ── سبب تسجيل الخروج ──
    private const val SIGNED_OUT_REASON = "account_signed_out_reason"

    /** سبب آخر تسجيل خروج، أو null إن لم يُحفظ سبب. */
    fun signedOutReason(context: Context): String? =
        prefs(context).getString(SIGNED_OUT_REASON, null)

    fun clearAccount(context: Context, reason: String? = null) {
        val editor = prefs(context).edit()
        // A null reason removes any earlier reason instead of keeping it.
        if (reason == null) editor.remove(SIGNED_OUT_REASON) else editor.putString(SIGNED_OUT_REASON, reason)
        editor.remove(ACCOUNT_TOKEN)
        editor.remove(ACCOUNT_JSON)
        editor.remove(ENTITLEMENT)
        editor.remove(SYNC_CURSOR)
        editor.remove(SYNC_IMPORTED)
        editor.remove(SYNC_QUEUE)
        editor.remove("sync_known_favorites")
        editor.remove("sync_settings_dirty")
        // The keys are removed in one synchronous commit before QuranSync.onAccountCleared runs.
        editor.commit()
        // مرساة الساعة وسقفها يبقيان بعد الخروج.
        QuranSync.onAccountCleared(context)
    }
}
