/*
 * Loads, caches and persists the single QuranLocalState through one object lock, storing it as
 * JSON in private SharedPreferences and publishing each new value on a StateFlow. state reads
 * lazily on first use, update applies read-modify-write transforms and writes only real changes,
 * and ensureOwner ties the state to a hashed account identity before it is relied on. The TV dim
 * flag sits in the same preferences file but outside the state and the flow.
 */
package com.elvarex.cloudstream3.wolf.quran

import android.content.Context
import android.util.Log

import androidx.core.content.edit

import com.elvarex.cloudstream3.contentlayer.quran.QuranLocalState
import com.elvarex.cloudstream3.wolf.account.WolfAccount

import java.security.MessageDigest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * Durable local Quran state, kept as JSON in SharedPreferences and mirrored
 * in [flow], plus the TV dim preference.
 */
object QuranStore {
    private const val PREFS = "wolf_quran"
    private const val KEY_STATE = "state"
    private const val KEY_DIM = "tv_dim"
    private const val TAG = "QuranStore"

    /**
     * Unknown keys are skipped when decoding, and encodeDefaults writes every field, not only the
     * changed ones.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Null means not loaded yet; after the first state call it always holds the current value.
     */
    private val _state = MutableStateFlow<QuranLocalState?>(null)
    val flow: StateFlow<QuranLocalState?> = _state

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun state(context: Context): QuranLocalState {
        // After the first load the in-memory value wins and preferences are never re-read.
        _state.value?.let { return it }
        val prefs = prefs(context)
        val restored = prefs.getString(KEY_STATE, null)?.let {
            runCatching { json.decodeFromString(QuranLocalState.serializer(), it) }
                // The unreadable blob stays on disk untouched.
                .onFailure { error -> Log.e(TAG, "state unreadable, starting empty", error) }
                .getOrNull()
        } ?: QuranLocalState()
        _state.value = restored
        return restored
    }

    /**
     * One transform, read-modify-write under the lock — no lost update between UI and service.
     * A null from [change] keeps the current state.
     */
    @Synchronized
    fun update(context: Context, change: (QuranLocalState) -> QuranLocalState?): QuranLocalState {
        val current = state(context)
        // Neither a null nor an equal result writes to disk or emits on the flow.
        val next = change(current) ?: return current
        if (next == current) return current
        _state.value = next
        // The androidx edit extension applies asynchronously by default, while the flow already
        // holds the new value.
        prefs(context).edit {
            putString(KEY_STATE, json.encodeToString(QuranLocalState.serializer(), next))
        }
        return next
    }

    /**
     * Stamps [QuranLocalState.owner] with a hash of the signed-in account's
     * e-mail. State that belongs to another account is replaced by a fresh one;
     * ownerless state is kept and stamped. Returns false when no account
     * e-mail is known.
     */
    fun ensureOwner(context: Context): Boolean = synchronized(this) {
        // Without a known account e-mail nothing changes.
        val account = ownerOf(context) ?: return false
        val current = state(context)
        if (current.owner == account) return true
        if (current.owner != null) {
            Log.i(TAG, "another account signed in; its own Quran data replaces this device's")
        }
        // First stamp keeps everything but the cursor (the last field).
        val owned = if (current.owner == null) current.copy(
            account, current.component2(), current.component3(), current.component4(),
            current.component5(), current.component6(), current.component7(), 0L
        )
            else QuranLocalState(owner = account)
        // Same monitor as update and state, so re-entering them here is allowed and the whole
        // check-and-replace is atomic.
        update(context) { owned }
        true
    }

    /** Sets the cursor (the last field of [QuranLocalState]) back to zero, keeping the rest. */
    fun resetCursor(context: Context) {
        update(context) {
            it.copy(
                it.component1(), it.component2(), it.component3(), it.component4(),
                it.component5(), it.component6(), it.component7(), 0L
            )
        }
    }

    private fun ownerOf(context: Context): String? =
        WolfAccount.cachedProfile(context)?.email?.trim()?.lowercase()
            ?.takeIf { it.isNotEmpty() }
            ?.let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                .take(12).joinToString("") { "%02x".format(it) } }

    /** TV full-bleed dimming. On by default. */
    fun tvDim(context: Context): Boolean = prefs(context).getBoolean(KEY_DIM, true)

    /**
     * Stored apart from QuranLocalState, so it survives ownership resets and never emits on flow.
     */
    fun setTvDim(context: Context, on: Boolean) {
        prefs(context).edit { putBoolean(KEY_DIM, on) }
    }
}
