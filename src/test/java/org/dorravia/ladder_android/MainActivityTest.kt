package org.dorravia.ladder_android

import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.dorravia.ladder_android.ui.Me.SettingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After fun tearDown() = closeDatabase()

    @Test
    fun firstLaunchShowsThreeTabsAndOpensSetting() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(listOf(R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications),
            (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
        assertEquals("Home", activity.supportActionBar!!.title.toString())
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        nav.selectedItemId = R.id.navigation_notifications
        waitUntil { activity.supportActionBar!!.title.toString() == "Me" }
    }

    @Test
    fun storedLevelSkipsSetting() {
        Setting(RuntimeEnvironment.getApplication()).setWordLevel(2000)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
