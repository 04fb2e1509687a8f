/*
 * Starts AccountSelectActivity with no screen waiting to be reopened and expects it to finish
 * straight away and start MainActivity. endScreens closes the opened screens after each test.
 */
package com.elvarex.cloudstream3.ui.account

import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Where activation lands after a sign-in when no screen asked to be reopened. */
@RunWith(RobolectricTestRunner::class)
class AccountSelectActivityTest {
    @After
    fun end() = endScreens()

    @Test
    fun itGoesOnIntoTheApp() {
        // shadowOf(...).nextStartedActivity reads the intent the activity started, without
        // launching it.
        val screen = startScreen(AccountSelectActivity::class.java).get()
        assertTrue(screen.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }
}
