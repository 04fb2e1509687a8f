package com.elvarex.cloudstream3

import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.elvarex.cloudstream3.plugins.PluginManager
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.wolf.WolfMobileNav
import com.elvarex.cloudstream3.ui.wolf.activation.WolfGate
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import com.elvarex.cloudstream3.utils.Event
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformApi

/** The launcher: behind the activation gate, it hosts the app's navigation. */
class MainActivity : AppCompatActivity() {
    private var mobileNav: WolfMobileNav? = null
    private var navController: NavController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        CommonActivity.updateLocale(this)
        super.onCreate(savedInstanceState)
        if (WolfGate.redirectIfBlocked(this)) {
            finish()
            return
        }
        WolfGate.attach(this)
        com.elvarex.cloudstream3.wolf.quran.QuranSync.attach(this)
        com.elvarex.cloudstream3.wolf.account.WolfSync.attach(this)
        CommonActivity.activity = this
        // Each start loads the installed plugins off the main thread, then lets their sources be picked up.
        ioSafe {
            PluginManager.loadAllOnlinePlugins(applicationContext)
            afterPluginsLoadedEvent.invoke(false)
        }
        Globals.layout = if (WolfPlatformApi.isTv(this)) Globals.TV else Globals.PHONE
        setContentView(R.layout.activity_main)

        // Phones and tablets get the bottom bar or the rail; TV moves through each screen's top bar.
        if (!Globals.isLayout(Globals.TV)) {
            val controller =
                (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
            val nav = WolfMobileNav(this, findViewById(R.id.wolf_bottom_nav), findViewById(R.id.wolf_nav_rail), controller)
            nav.setup()
            controller.addOnDestinationChangedListener { _, destination, _ -> nav.update(destination) }
            navController = controller
            mobileNav = nav
        }
    }

    /** The activity stays on rotation and resize (manifest configChanges): the bars follow the new shape. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        navController?.currentDestination?.let { mobileNav?.update(it) }
    }

    /** The screen's key listener (CommonActivity.keyEventListener) sees each key first. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (CommonActivity.keyEventListener?.invoke(event to false) == true) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        if (CommonActivity.activity === this) CommonActivity.activity = null
        super.onDestroy()
    }

    companion object {
        /** Fires after plugins were installed or loaded, so the sources they bring are picked up. */
        val afterPluginsLoadedEvent = Event<Boolean>()
    }
}
