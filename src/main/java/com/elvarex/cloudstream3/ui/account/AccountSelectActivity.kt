package com.elvarex.cloudstream3.ui.account

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.elvarex.cloudstream3.MainActivity

/** Where activation lands when no screen asked to be reopened: on into the app. */
class AccountSelectActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
