package com.elvarex.cloudstream3

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elvarex.cloudstream3.ui.wolf.activation.WolfGate

/** The launcher: behind the activation gate, it hosts the app's navigation. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        CommonActivity.updateLocale(this)
        super.onCreate(savedInstanceState)
        if (WolfGate.redirectIfBlocked(this)) {
            finish()
            return
        }
        WolfGate.attach(this)
        com.elvarex.cloudstream3.wolf.quran.QuranSync.attach(this)
        setContentView(R.layout.activity_main)
    }
}
