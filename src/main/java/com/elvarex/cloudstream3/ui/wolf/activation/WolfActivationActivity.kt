/*
 * Runs a sign-in screen that leads the user from an email address to a six-digit emailed code, or
 * re-validates a saved session online, then starts the next screen. The current Step decides which
 * views are visible. The fields for email, code id, typed digits, busy flag and deadlines are the
 * shared state, and render() mirrors them onto the views after each change. Each network call sets
 * busy, runs in lifecycleScope, clears busy and then branches on the outcome. Deadlines for
 * blocking and resending are kept on the elapsedRealtime clock and saved with the rest of the
 * flow, so rotation or process death resumes the same step and timers.
 */
package com.elvarex.cloudstream3.ui.wolf.activation

import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.PreferenceManager
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.ActivityWolfActivationBinding
import com.elvarex.cloudstream3.ui.account.AccountSelectActivity
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.wolf.account.WolfAccount
import com.elvarex.cloudstream3.wolf.account.WolfAccountOutcome
import com.elvarex.cloudstream3.wolf.account.WolfSync
import com.elvarex.cloudstream3.wolf.account.accountError
import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import com.elvarex.cloudstream3.wolf.platform.WolfLockReason
import com.elvarex.cloudstream3.wolf.platform.WolfOutcome
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The activation gate: sign-in by email and a 6-digit one-time code, or an
 * online re-check of a saved session.
 *
 * Steps: [Step.EMAIL] (type your email, a code is mailed), [Step.CODE]
 * (enter the 6 digits) and [Step.CHECK] (validate the saved session online).
 */
class WolfActivationActivity : FragmentActivity() {

    /**
     * Saved by name in onSaveInstanceState and read back with valueOf, so renaming a constant
     * makes older saved states fall back to EMAIL.
     */
    private enum class Step { EMAIL, CODE, CHECK }

    /**
     * Assigned in onCreate before any view work; every other member reads it, so nothing may touch
     * it before inflation.
     */
    private lateinit var binding: ActivityWolfActivationBinding

    /**
     * Box i shows digits[i]. It is lazy so that the list is built only after binding exists.
     */
    private val boxes by lazy {
        listOf(
            binding.wolfDigit1, binding.wolfDigit2, binding.wolfDigit3,
            binding.wolfDigit4, binding.wolfDigit5, binding.wolfDigit6
        )
    }

    /**
     * Written by showStep and by the restore path in onCreate; the back handler, submit and the
     * key handling all branch on it.
     */
    private var step = Step.EMAIL
    /**
     * The confirmed address: it comes from the last stored email or the saved state, and it
     * changes only when a code is really sent to a new target. A resend goes here, not to the
     * field.
     */
    private var email = ""
    /**
     * Null means no code is pending, so submit returns to the email step instead of verifying.
     */
    private var otpId: String? = null

    /** Lock reason passed by the launching intent, if any and known. */
    private val lockReason: WolfLockReason?
        get() = intent.getStringExtra("wolf_lock_reason")?.let {
            // A missing extra or a name that matches no constant yields null, which reasonText
            // turns into no message.
            runCatching { WolfLockReason.valueOf(it) }.getOrNull()
        }

    /** Locks the user can lift without signing in again. */
    private val recoverable: Boolean
        get() = lockReason == WolfLockReason.SUSPENDED || lockReason == WolfLockReason.EXPIRED

    /**
     * Holds zero to six digits; typeDigit, pasteCode and the restore path each keep to that bound.
     */
    private val digits = StringBuilder()
    /**
     * True while a request is in flight; every input path checks it first, and render disables the
     * buttons from it.
     */
    private var busy = false
    /**
     * Resource id of the current message, or 0 when there is none or when it is literal text; only
     * this id survives a saved state.
     */
    private var messageRes = 0
    private var messageIsError = false
    /**
     * Deadline on the elapsedRealtime clock, so changing the wall clock does not shorten it; 0 or
     * a past value means not blocked.
     */
    private var blockedUntilElapsed = 0L
    /**
     * Same clock; any value at or before now lets a resend go out.
     */
    private var resendAtElapsed = 0L
    /**
     * Each job is cancelled before a new one starts, so one ticker at most writes to its view.
     */
    private var countdown: Job? = null
    private var resendTimer: Job? = null
    /** 0 = never rechecked. */
    private var lastRecheck = 0L

    /**
     * Order matters: language, then the views, then restored state, then listeners, then the
     * visible step, and only then any message or request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before the layout is inflated, so the locale it sets is
        // in place when the views load their strings.
        applyLanguage()
        super.onCreate(savedInstanceState)
        binding = ActivityWolfActivationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // onConfigurationChanged handles only later changes, so the starting orientation is
        // applied here.
        layoutForOrientation(resources.configuration)

        if (savedInstanceState != null) {
            // Restore the flow after a configuration change or process death.
            step = runCatching { Step.valueOf(savedInstanceState.getString(STATE_STEP) ?: "") }
                .getOrDefault(Step.EMAIL)
            email = savedInstanceState.getString(STATE_EMAIL).orEmpty()
            otpId = savedInstanceState.getString(STATE_OTP)
            // Non-digits are filtered out and at most six are kept, so a damaged value cannot
            // break the length rule that typeDigit and render rely on.
            digits.append(
                savedInstanceState.getString(STATE_DIGITS).orEmpty().filter { it.isDigit() }.take(6)
            )
            blockedUntilElapsed = savedInstanceState.getLong(STATE_BLOCKED)
            resendAtElapsed = savedInstanceState.getLong(STATE_RESEND)
            if (step == Step.CODE && otpId == null)
                step = Step.EMAIL // cannot resume mid-code without the otp_id
        } else {
            // A fresh start prefills the field with the last email used on this device.
            email = WolfPlatformStore.lastEmail(this).orEmpty()
        }

        setupKeypad()
        setupEmail()

        // trim drops the stray space when the model string is empty.
        binding.wolfActivationDevice.text = getString(
            R.string.wolf_activation_device,
            "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        )

        // The button is labelled with the other language, and a click switches to that one; the
        // Arabic choice keeps Latin digits.
        binding.wolfActivationLanguage.text = getString(
            if (AnimeTvLanguage.isArabic(this)) R.string.animetv_language_english
            else R.string.animetv_language_arabic
        )
        binding.wolfActivationLanguage.setOnClickListener {
            AnimeTvLanguage.select(
                this,
                if (AnimeTvLanguage.isArabic(this)) "en" else "ar-u-nu-latn"
            )
        }

        // Leaves the whole task, not just this screen.
        binding.wolfActivationExit.setOnClickListener { finishAffinity() }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (busy) return // a request in flight is never interrupted
                when {
                    // Back first erases one digit, then leaves the code step, and only on the
                    // email or check step does it exit.
                    step == Step.CODE && digits.isNotEmpty() -> deleteDigit()
                    step == Step.CODE -> showEmailStep() // offer another email
                    else -> finishAffinity() // exit the app
                }
            }
        })

        // Views are set for the step before the message is chosen, because the branches below may
        // change the step again.
        showStep(step, focus = true)
        // The first match wins: an active block beats everything, so a restored screen blocked for
        // 90 more seconds keeps counting down instead of re-running a check.
        when {
            blockedUntilElapsed > SystemClock.elapsedRealtime() -> startCountdown()
            // Normal entry with a saved session: validate online.
            savedInstanceState == null && intent.getBooleanExtra("wolf_check_online", false) ->
                checkOnline()
            // A fresh entry without an online check shows why the session is locked.
            savedInstanceState == null -> showReason()
            // A check was in flight when the state was saved: run it again.
            step == Step.CHECK -> checkOnline()
            else -> setMessage(
                savedInstanceState.getInt(STATE_MESSAGE),
                savedInstanceState.getBoolean(STATE_MESSAGE_ERROR)
            )
        }
        // Resumes the resend countdown from the saved deadline instead of starting a new wait.
        if (resendAtElapsed > SystemClock.elapsedRealtime()) startResendTimer()
        // While the screen is resumed, periodically re-check a recoverable lock.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    recheckIfRecoverable()
                    delay(RECHECK_THROTTLE_MS)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_STEP, step.name)
        // Saves what the field holds, so an address typed but not yet sent survives rotation.
        outState.putString(STATE_EMAIL, currentEmailInput())
        outState.putString(STATE_OTP, otpId)
        outState.putString(STATE_DIGITS, digits.toString())
        outState.putLong(STATE_BLOCKED, blockedUntilElapsed)
        outState.putLong(STATE_RESEND, resendAtElapsed)
        // When busy the message keys are left out, getInt returns 0 on restore, and the else
        // branch in onCreate shows no message.
        if (!busy) { // a busy screen restores without a frozen message
            outState.putInt(STATE_MESSAGE, messageRes)
            outState.putBoolean(STATE_MESSAGE_ERROR, messageIsError)
        }
    }

    /**
     * Called when the activity handles the change itself instead of being recreated, so the pane
     * layout must be switched here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        layoutForOrientation(newConfig)
    }

    private fun applyLanguage() {
        // Any stored locale value, even one set from settings, counts as a choice made by the
        // user.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.locale_key), null) != null
        ) {
            // The user chose a language here or in settings: keep it.
            CommonActivity.updateLocale(this)
            return
        }
        // No choice yet: Arabic with Latin digits.
        CommonActivity.setLocale(this, "ar-u-nu-latn")
        // The application context gets the same locale, so strings resolved through it match this
        // screen.
        CommonActivity.setLocale(applicationContext, "ar-u-nu-latn")
    }

    /** Portrait stacks the panes; landscape puts them side by side. */
    private fun layoutForOrientation(config: Configuration) {
        val portrait = config.orientation == Configuration.ORIENTATION_PORTRAIT
        binding.wolfActivationContent.orientation =
            if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL

        val side = binding.wolfActivationSide.layoutParams as LinearLayout.LayoutParams
        // Margins are given in dp and converted to pixels; for example, 32 at a density of 2.0
        // becomes 64 px.
        side.marginStart = if (portrait) 0 else (32 * resources.displayMetrics.density).toInt()
        side.topMargin = if (portrait) (20 * resources.displayMetrics.density).toInt() else 0
        binding.wolfActivationSide.layoutParams = side

        val info = binding.wolfActivationInfo.layoutParams as LinearLayout.LayoutParams
        // Zero width with weight 1 makes the info pane fill the width the side pane leaves in the
        // horizontal row.
        info.width = if (portrait) LinearLayout.LayoutParams.MATCH_PARENT else 0
        info.weight = if (portrait) 0f else 1f
        binding.wolfActivationInfo.layoutParams = info
    }

    /**
     * Sets the step and the visibility of its views. It calls render so that enabled states and
     * box highlights match, and moves focus only when asked.
     */
    private fun showStep(next: Step, focus: Boolean) {
        step = next
        val code = next == Step.CODE
        binding.wolfLoginEmailStep.visibility =
            if (next == Step.EMAIL) View.VISIBLE else View.GONE
        binding.wolfActivationBoxes.visibility = if (code) View.VISIBLE else View.GONE
        binding.wolfKeypad.visibility = if (code) View.VISIBLE else View.GONE
        binding.wolfLoginCodeActions.visibility = if (code) View.VISIBLE else View.GONE
        binding.wolfActivationHint.visibility = if (code) View.VISIBLE else View.GONE
        // A nullable lookup, so a layout without a paste button is simply skipped here and in the
        // other places that touch it.
        findViewById<View>(R.id.wolf_activation_paste)?.visibility =
            if (code) View.VISIBLE else View.GONE
        // The email step has its own send button.
        binding.wolfActivationActivate.visibility =
            if (next == Step.EMAIL) View.GONE else View.VISIBLE

        binding.wolfActivationSubtitle.text = when (next) {
            Step.EMAIL -> getString(R.string.wolf_activation_subtitle)
            // The Unicode isolate marks keep the address in left-to-right order inside an Arabic
            // sentence.
            Step.CODE -> getString(R.string.wolf_login_code_subtitle, "\u2066$email\u2069")
            Step.CHECK -> getString(R.string.wolf_activation_checking_status)
        }
        render()

        // Only the email step may take focus in the email field; elsewhere
        // close the keyboard and drop any pending composition.
        val enterEmail = next == Step.EMAIL
        // The field loses focusability outside the email step so that D-pad or keyboard focus
        // cannot land in a hidden field.
        binding.wolfLoginEmail.isFocusable = enterEmail
        binding.wolfLoginEmail.isFocusableInTouchMode = enterEmail
        if (!enterEmail) {
            hideKeyboard()
            (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.restartInput(binding.wolfLoginEmail)
        }
        if (!focus) return
        when (next) {
            Step.EMAIL -> {
                with(binding.wolfLoginEmail) {
                    // Fills in the known email only when the field is empty, so text the user
                    // typed is not overwritten.
                    if (text.isNullOrEmpty() && email.isNotEmpty()) setText(email)
                    requestFocus()
                    setSelection(text?.length ?: 0)
                }
            }
            Step.CODE -> binding.wolfKey1.requestFocus()
            Step.CHECK -> binding.wolfActivationActivate.requestFocus()
        }
    }

    /** Returns to the email step, dropping any pending code. */
    private fun showEmailStep() {
        // Clearing otpId makes submit ask for a new code, and setMessage(0) clears any stale
        // error.
        otpId = null
        digits.clear()
        setMessage(0)
        showStep(Step.EMAIL, focus = true)
    }

    private fun setupEmail() {
        binding.wolfLoginEmail.setText(email)
        // IME Send/Done or a hardware Enter sends the code.
        binding.wolfLoginEmail.setOnEditorActionListener { _, action, event ->
            val enterKey = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (action == EditorInfo.IME_ACTION_SEND || action == EditorInfo.IME_ACTION_DONE
                || enterKey
            ) {
                sendCode(resend = false); true
            } else false
        }
        binding.wolfLoginSend.setOnClickListener { sendCode(resend = false) }
        binding.wolfLoginResend.setOnClickListener { sendCode(resend = true) }
        // Ignored while busy, so a request in flight cannot be detached from the step it will
        // answer.
        binding.wolfLoginChangeEmail.setOnClickListener { if (!busy) showEmailStep() }
    }

    /** What the email field holds right now, or the known email when it is empty. */
    private fun currentEmailInput(): String =
        binding.wolfLoginEmail.text?.toString()?.trim().orEmpty().ifEmpty { email }

    /** Closes the soft keyboard opened for the email field. */
    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(binding.wolfLoginEmail.windowToken, 0)
    }

    /**
     * Requests a login code for the field's address, or for the confirmed one on resend, and moves
     * to the code step when it is sent.
     */
    private fun sendCode(resend: Boolean) {
        if (busy || isBlocked()) return
        // A resend tapped before its deadline does nothing, even though render already disables
        // the button.
        if (resend && SystemClock.elapsedRealtime() < resendAtElapsed) return
        // A resend goes to the confirmed address, not to whatever the field holds now.
        val target = if (resend) email else currentEmailInput()
        // Uses Android's built-in email pattern; on a mismatch nothing is sent and busy stays
        // false.
        if (!Patterns.EMAIL_ADDRESS.matcher(target).matches()) {
            showText(accountError(this, "INVALID_EMAIL"), error = true)
            return
        }
        hideKeyboard()
        // busy is set before render, so the buttons turn off before the request starts.
        busy = true
        setMessage(R.string.wolf_login_sending)
        render()
        lifecycleScope.launch {
            val out = WolfAccount.loginStart(this@WolfActivationActivity, target)
            // busy is cleared before branching, because showStep and render read it.
            busy = false
            when (out) {
                is WolfAccountOutcome.CodeSent -> {
                    // email changes only once the code is really sent, so a failed send keeps the
                    // old confirmed address for resends.
                    email = target
                    otpId = out.otpId
                    digits.clear()
                    // For example, a resendAfterSeconds of 60 puts the deadline 60 000 ms after
                    // now.
                    resendAtElapsed =
                        SystemClock.elapsedRealtime() + out.resendAfterSeconds * 1000L
                    showStep(Step.CODE, focus = true)
                    setMessage(R.string.wolf_login_sent)
                    startResendTimer()
                }
                is WolfAccountOutcome.Failed -> showFailure(out)
                WolfAccountOutcome.Offline ->
                    setMessage(R.string.wolf_activation_offline, error = true)
                else ->
                    setMessage(R.string.wolf_activation_failed, error = true)
            }
            render()
        }
    }

    /**
     * Ticks once a second, relabelling the resend button with the time left, and restores its
     * label when the deadline passes.
     */
    private fun startResendTimer() {
        resendTimer?.cancel()
        resendTimer = lifecycleScope.launch {
            while (true) {
                // Rounds the time left up to whole seconds: 1500 ms gives 2 and 1 ms gives 1,
                // while 0 or less gives 0 and ends the loop.
                val left = ((resendAtElapsed - SystemClock.elapsedRealtime()) + 999) / 1000
                if (left <= 0) break
                binding.wolfLoginResend.text =
                    getString(R.string.wolf_login_resend_wait, "\u2066${clock(left)}\u2069")
                binding.wolfLoginResend.isEnabled = false
                delay(1000)
            }
            binding.wolfLoginResend.setText(R.string.wolf_login_resend)
            // Stays off if a request started while the timer ran.
            binding.wolfLoginResend.isEnabled = !busy
        }
    }

    /**
     * Chooses between a resend wait, a full-screen block and a plain error text for a failed
     * account call.
     */
    private fun showFailure(out: WolfAccountOutcome.Failed) {
        // Without a retry time, a rate-limit error falls through to the plain error text below.
        if (out.error == "RATE_LIMITED" && out.retryAfterSeconds != null) {
            if (step == Step.CODE) {
                // On the code step only the resend button waits.
                resendAtElapsed = SystemClock.elapsedRealtime() + out.retryAfterSeconds * 1000L
                startResendTimer()
                setMessage(R.string.wolf_account_err_rate, error = true)
            } else {
                // Elsewhere the whole screen counts down.
                block(out.retryAfterSeconds)
            }
            return
        }
        // Literal text leaves messageRes at 0, so this message is not restored after rotation.
        showText(accountError(this, out.error), error = true)
    }

    private fun setupKeypad() {
        val keys = arrayOf(
            binding.wolfKey0, binding.wolfKey1, binding.wolfKey2, binding.wolfKey3,
            binding.wolfKey4, binding.wolfKey5, binding.wolfKey6, binding.wolfKey7,
            binding.wolfKey8, binding.wolfKey9
        )
        // The array index is the digit itself, so key i types the character '0' + i.
        keys.forEachIndexed { digit, key ->
            key.isFocusableInTouchMode = false
            key.setOnClickListener { typeDigit('0' + digit) }
        }
        binding.wolfKeyDelete.setOnClickListener { deleteDigit() }
        binding.wolfKeyClear.setOnClickListener { clearDigits() }
        binding.wolfActivationActivate.setOnClickListener { submit() }

        // Paste from the button or a long press on the boxes.
        findViewById<View>(R.id.wolf_activation_paste)?.setOnClickListener { pasteCode() }
        binding.wolfActivationBoxes.setOnLongClickListener { pasteCode(); true }
    }

    /**
     * Accepts a clipboard code only on an idle, unblocked code step, and a valid paste submits at
     * once.
     */
    private fun pasteCode() {
        if (busy || isBlocked() || step != Step.CODE) return
        // An empty or missing clipboard turns into the empty string and is reported as no code.
        val clip = (getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
        val code = clip.filter { it.isDigit() }
        // Only digits with whitespace or '-' separators count as a code;
        // anything else is never submitted.
        val wellFormed = clip.all { it.isDigit() || it.isWhitespace() || it == '-' }
        if (code.length != 6 || !wellFormed) {
            setMessage(R.string.wolf_activation_paste_none, error = true)
            return
        }
        // Replaces, not appends, so a paste overwrites any partly typed code.
        digits.clear()
        digits.append(code)
        clearMessageIfError()
        render()
        submit()
    }

    /** Physical and Bluetooth keyboards type the six digits too. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Handles only key-down events on the code step; every other key, such as D-pad moves,
        // goes on to the default handling.
        if (step == Step.CODE && event.action == KeyEvent.ACTION_DOWN) {
            // Maps both digit rows by offset, which relies on each keycode range being contiguous;
            // for example, KEYCODE_7 gives '7'.
            val digit = when (event.keyCode) {
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> '0' + (event.keyCode - KeyEvent.KEYCODE_0)
                in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
                    '0' + (event.keyCode - KeyEvent.KEYCODE_NUMPAD_0)
                else -> null
            }
            if (digit != null) {
                typeDigit(digit)
                return true
            }
            if (event.keyCode == KeyEvent.KEYCODE_DEL) {
                deleteDigit()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Compared on every input path, so the block ends by itself once the clock passes the
     * deadline.
     */
    private fun isBlocked() = SystemClock.elapsedRealtime() < blockedUntilElapsed

    private fun typeDigit(digit: Char) {
        // Input stops at six digits, and while busy or blocked.
        if (busy || isBlocked() || digits.length >= 6) return
        digits.append(digit)
        clearMessageIfError()
        render()
        // Reaching six digits submits at once, with no press of the activate button.
        if (digits.length == 6) submit() // the last digit submits the code
    }

    private fun deleteDigit() {
        // Allowed while blocked, unlike typing, so the user can still correct the boxes.
        if (busy || digits.isEmpty()) return
        digits.deleteCharAt(digits.length - 1)
        render()
    }

    private fun clearDigits() {
        if (busy) return
        digits.clear()
        render()
    }

    private fun clearMessageIfError() {
        // Only error messages are cleared by typing; an info line such as "code sent" stays.
        if (messageIsError) setMessage(0)
    }

    private fun setMessage(res: Int, error: Boolean = false) {
        // showText resets messageRes to 0, so the id must be stored after it; in the other order
        // the id would be lost.
        showText(if (res == 0) null else getString(res), error)
        messageRes = res
    }

    /** Shows literal text as the message. */
    private fun showText(text: String?, error: Boolean) {
        messageRes = 0 // literal text has no resource to restore
        // An empty message never counts as an error, so clearMessageIfError has nothing to clear.
        messageIsError = error && text != null
        binding.wolfActivationMessage.text = text.orEmpty()
        // One ARGB color for errors and another for neutral text.
        binding.wolfActivationMessage.setTextColor(if (error) 0xFFFF6B70.toInt() else 0xFF9AA0A8.toInt())
    }

    /**
     * Copies digits, busy and the resend deadline onto the boxes and buttons; call it after any
     * change to them.
     */
    private fun render() {
        boxes.forEachIndexed { index, box ->
            box.text = digits.getOrNull(index)?.toString().orEmpty()
            // Highlights the box the next digit goes into; with all six filled, no index equals
            // the length and none is highlighted.
            box.isSelected = index == digits.length && !busy
            box.contentDescription = getString(R.string.wolf_activation_digit_box, index + 1)
        }
        binding.wolfActivationProgress.visibility = if (busy) View.VISIBLE else View.GONE
        binding.wolfActivationActivate.isEnabled = !busy
        binding.wolfActivationLanguage.isEnabled = !busy
        binding.wolfLoginSend.isEnabled = !busy
        binding.wolfLoginEmail.isEnabled = !busy && step == Step.EMAIL
        binding.wolfLoginChangeEmail.isEnabled = !busy
        // Checked when render runs; the resend timer re-enables the button when the wait ends.
        binding.wolfLoginResend.isEnabled =
            !busy && SystemClock.elapsedRealtime() >= resendAtElapsed
        findViewById<View>(R.id.wolf_activation_paste)?.isEnabled = !busy
        binding.wolfActivationActivate.setText(
            if (step == Step.CHECK) R.string.wolf_activation_retry
            else R.string.wolf_activation_activate
        )
    }

    /** Shows why the session is locked, as an error when there is a reason to show. */
    private fun showReason() {
        // SIGNED_OUT and null map to 0, which clears the message and marks it as not an error.
        setMessage(
            reasonText(lockReason),
            error = reasonText(lockReason) != 0
        )
    }

    private fun reasonText(reason: WolfLockReason?) = when (reason) {
        WolfLockReason.SUSPENDED -> R.string.wolf_activation_reason_suspended
        WolfLockReason.EXPIRED -> R.string.wolf_activation_reason_expired
        WolfLockReason.REVOKED -> R.string.wolf_activation_reason_revoked
        WolfLockReason.SESSION_ENDED -> R.string.wolf_activation_reason_session_ended
        WolfLockReason.SIGNED_OUT,
        null -> 0
    }

    /**
     * Revalidates a suspended or expired session of a signed-in user while the
     * email step is idle, at most once per [RECHECK_MIN_GAP_MS].
     */
    internal fun recheckIfRecoverable() {
        if (!recoverable || !WolfAccount.isSignedIn(this)) return
        val now = SystemClock.elapsedRealtime()
        if (busy || isBlocked() || step != Step.EMAIL) return
        // For example, with lastRecheck at 100 000 and now at 115 000 the gap is 15 000 ms, under
        // 20 000, so this call is skipped.
        if (lastRecheck != 0L && now - lastRecheck < RECHECK_MIN_GAP_MS) return
        lastRecheck = now
        lifecycleScope.launch {
            val recovered = WolfActivation.validate(this@WolfActivationActivity)
            // State is checked again after the await, because the user may have started a send or
            // left the email step meanwhile.
            if (busy || isBlocked() || step != Step.EMAIL) return@launch
            when (recovered) {
                WolfOutcome.Active -> proceed()
                is WolfOutcome.Locked -> {
                    // Rewriting the extra changes lockReason and recoverable, so a new reason that
                    // cannot be lifted stops later rechecks.
                    intent.putExtra("wolf_lock_reason", recovered.reason.name)
                    showReason()
                }
                else -> {} // still locked or offline: the next recheck tries again
            }
        }
    }

    /** Online re-check of a saved session. */
    private fun checkOnline() {
        // busy is set before showStep, so its render already shows the spinner and the disabled
        // buttons.
        busy = true
        showStep(Step.CHECK, focus = true)
        setMessage(R.string.wolf_activation_checking_status)
        render()
        lifecycleScope.launch {
            val outcome = WolfActivation.validate(this@WolfActivationActivity)
            busy = false
            when (outcome) {
                WolfOutcome.Active -> {
                    render()
                    proceed()
                    return@launch
                }
                is WolfOutcome.Locked -> {
                    // Remember the new reason, then let the user sign in.
                    intent?.putExtra("wolf_lock_reason", outcome.reason.name)
                    showStep(Step.EMAIL, focus = true)
                    showReason()
                }
                is WolfOutcome.RateLimited -> block(outcome.retryAfterSeconds)
                WolfOutcome.ClockWrong ->
                    setMessage(R.string.wolf_activation_clock, error = true)
                else ->
                    setMessage(R.string.wolf_activation_offline_check, error = true)
            }
            render()
        }
    }

    /**
     * On the check step it retries the online check; otherwise it verifies the six digits against
     * the pending code id, or returns to the email step when no code id is pending.
     */
    private fun submit() {
        if (busy || isBlocked()) return
        if (step == Step.CHECK) {
            checkOnline()
            return
        }
        val id = otpId ?: run {
            // No code was asked for yet: ask for one.
            showEmailStep()
            return
        }
        if (digits.length != 6) {
            setMessage(R.string.wolf_activation_enter_all, error = true)
            return
        }
        // The code is copied before the request, so later edits to digits do not change what is
        // verified.
        val code = digits.toString()

        busy = true
        setMessage(R.string.wolf_activation_checking)
        render()
        lifecycleScope.launch {
            val out = WolfAccount.loginVerify(this@WolfActivationActivity, id, code)
            busy = false
            when (out) {
                is WolfAccountOutcome.SignedIn -> {
                    // The stale lock reason no longer applies.
                    intent?.removeExtra("wolf_lock_reason")
                    render()
                    setMessage(R.string.wolf_activation_success)
                    // The first sync of the new account: pull what it has, then import this device's.
                    WolfSync.onSignedIn(applicationContext)
                    // Gives the success message 700 ms on screen before the next screen starts.
                    delay(700)
                    proceed()
                    return@launch
                }
                is WolfAccountOutcome.Failed -> {
                    // Any failed verification empties the boxes, so the next attempt starts from
                    // the first digit.
                    digits.clear()
                    when (out.error) {
                        // These need another account or email, not another code.
                        "DEVICE_LIMIT", "ACCOUNT_EXPIRED", "NOT_REGISTERED", "ACCOUNT_SUSPENDED" -> {
                            otpId = null
                            showStep(Step.EMAIL, focus = true)
                        }
                        // The code is dead: a new one may be requested right away.
                        "OTP_EXPIRED", "TOO_MANY_ATTEMPTS" -> {
                            otpId = null
                            resendAtElapsed = 0L
                            showStep(Step.EMAIL, focus = true)
                        }
                    }
                    // showFailure reads step, so it runs after the changes above; a rate-limit
                    // error leaves the step at CODE and only delays the resend.
                    showFailure(out)
                }
                WolfAccountOutcome.Offline ->
                    setMessage(R.string.wolf_activation_offline, error = true)
                else ->
                    setMessage(R.string.wolf_activation_failed, error = true)
            }
            render()
            // Returns focus to the keypad after a failure, unless focus is already on the activate
            // button.
            if (step == Step.CODE && !binding.wolfActivationActivate.isFocused) binding.wolfKey1.requestFocus()
        }
    }

    private fun block(seconds: Long) {
        // For example, 120 seconds gives a deadline 120 000 ms after now on the elapsedRealtime
        // clock.
        blockedUntilElapsed = SystemClock.elapsedRealtime() + seconds * 1000L
        startCountdown()
    }

    /**
     * Formats seconds as m:ss, or as h:mm:ss from an hour up; 125 gives "2:05" and 3725 gives
     * "1:02:05".
     */
    private fun clock(seconds: Long): String =
        if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        else "%d:%02d".format(seconds / 60, seconds % 60)

    /**
     * Overwrites the message each second while blocked, then clears it; the text is literal, so a
     * saved state keeps only the deadline and onCreate restarts this countdown.
     */
    private fun startCountdown() {
        countdown?.cancel()
        countdown = lifecycleScope.launch {
            while (isBlocked()) {
                // Rounds up, like the resend timer, so the label never shows 0:00 while still
                // blocked.
                val left = ((blockedUntilElapsed - SystemClock.elapsedRealtime()) + 999) / 1000
                showText(
                    getString(R.string.wolf_activation_rate_limited, "\u2066${clock(left)}\u2069"),
                    error = true
                )
                delay(1000)
            }
            setMessage(0)
        }
    }

    /** Enters the app once activation allows it, else reports the failure. */
    private fun proceed() {
        // A final gate: even after a sign-in or an active check, the next screen starts only if
        // this check passes.
        if (!WolfActivation.isAllowed(this)) {
            setMessage(R.string.wolf_activation_failed, error = true)
            render()
            return
        }
        // Android 13 and later use the typed lookup; earlier versions need the deprecated form.
        // With no extra, the account selection screen is the target.
        val next = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra("wolf_next_intent", Intent::class.java)
        else
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>("wolf_next_intent"))
            ?: Intent(this, AccountSelectActivity::class.java)
        // Clearing the task means Back from the next screen cannot return to this one.
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(next)
        finish()
    }

    override fun onDestroy() {
        // Stops both tickers, which write to this activity's views.
        countdown?.cancel()
        resendTimer?.cancel()
        super.onDestroy()
    }

    private companion object {
        /** Minimum gap between two automatic re-checks. */
        const val RECHECK_MIN_GAP_MS = 20_000L

        /** Interval of the re-check loop while the screen is resumed. */
        const val RECHECK_THROTTLE_MS = 30_000L

        /**
         * Keys of the saved-state bundle; each must stay distinct, because onCreate reads every
         * value back by its key.
         */
        const val STATE_MESSAGE = "message"
        const val STATE_MESSAGE_ERROR = "message_error"
        const val STATE_STEP = "step"
        const val STATE_EMAIL = "email"
        const val STATE_OTP = "otp_id"
        const val STATE_DIGITS = "digits"
        const val STATE_BLOCKED = "blocked_until"
        const val STATE_RESEND = "resend_at"
    }
}
