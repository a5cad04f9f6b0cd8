/*
 * Checks MainActivity's bottom navigation, its titles and the first-launch redirect: with no
 * stored word level it starts SettingActivity, and with one it starts nothing.
 */
package org.dorravia.ladder_android

import com.google.android.material.bottomnavigation.BottomNavigationView
import org.dorravia.ladder_android.ui.Me.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun firstLaunchShowsThreeTabsAndOpensSetting() {
        // Built directly rather than through launchMain, so no word level is stored and the
        // first-launch path runs.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(listOf(R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications),
            (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
        assertEquals("Home", activity.supportActionBar!!.title.toString())
        // The first started activity is the word level setting.
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.openTab(R.id.navigation_dashboard)
        assertEquals("Hots", activity.supportActionBar!!.title.toString())
    }

    @Test
    fun storedLevelSkipsSetting() {
        // launchMain stores level 2000 before building the activity.
        val activity = launchMain(2000)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
