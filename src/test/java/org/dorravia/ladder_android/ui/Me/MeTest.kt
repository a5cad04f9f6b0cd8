/*
 * Checks the Me tab and the screens it opens: which activity each button starts, the auto-TTS
 * switch and its effect on the dictionary popup, word level confirm and cancel in SettingActivity,
 * and the About links. Settings are read back through Setting(app), so each check sees what the
 * app stored. Navigation is checked through Robolectric's record of started activities; startNext
 * then builds the started activity from its intent so that the test can work in it.
 */
package org.dorravia.ladder_android.ui.Me

import android.content.Intent
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.Setting
import org.dorravia.ladder_android.app
import org.dorravia.ladder_android.AppTest
import org.dorravia.ladder_android.db
import org.dorravia.ladder_android.launchMain
import org.dorravia.ladder_android.model.DictCache
import org.dorravia.ladder_android.openTab
import org.dorravia.ladder_android.startNext
import org.dorravia.ladder_android.ui.common.DictPopupWindow
import org.dorravia.ladder_android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class MeTest : AppTest() {
    /**
     * Launches with the default level 3000 and switches to the Me tab.
     */
    private fun meTab() = launchMain().apply { openTab(R.id.navigation_notifications) }

    @Test
    fun buttonsOpenTheirScreens() {
        val main = meTab()
        mapOf(R.id.HistoryButton to HistoryActivity::class.java, R.id.ReadItLaterButton to ReaditlaterActivity::class.java,
            R.id.SettingButton to SettingActivity::class.java, R.id.unknownWordButton to UnknownWordActivity::class.java,
            R.id.AboutButton to AboutActivity::class.java).forEach { (id, cls) ->
            main.findViewById<Button>(id).performClick()
            // Each click records a started activity, so taking the next one per button pairs each
            // button with its screen.
            assertEquals(cls.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun autoTtsSwitchIsStoredAndTheDictionaryPopupHonoursIt() {
        // Starts with auto TTS off so the popup's first opening must not speak.
        Setting(app).setAutoTTS(false)
        val main = meTab()
        // A cached entry lets the popup fill without a server.
        db { it.wordsDao().insertToDict(DictCache("ladder", "n. 梯子", 0)) }
        val switch = main.findViewById<Switch>(R.id.AutoTTSSwitch)
        assertFalse(switch.isChecked)
        DictPopupWindow(main).popup(switch, "ladder")
        // With the switch off, the last TextToSpeech instance has spoken nothing.
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        // The click both stores the setting and makes the next popup speak the word.
        switch.performClick()
        assertTrue(Setting(app).getAutoTTS())
        DictPopupWindow(main).popup(switch, "ladder")
        assertEquals("ladder", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun wordLevelConfirmIsStoredAndShownOnMeCancelStoresNothing() {
        val main = meTab()
        val settingButton = main.findViewById<Button>(R.id.SettingButton)
        // The button text ends with the stored level.
        assertTrue(settingButton.text.endsWith("3000"))

        settingButton.performClick()
        var setting = startNext(main, SettingActivity::class.java)
        // The level is the progress times 100, so 25 shows 2500.
        setting.findViewById<SeekBar>(R.id.SeekBar).progress = 25
        assertEquals("2500", setting.findViewById<TextView>(R.id.LevelNumberText).text.toString())
        // Cancel finishes the screen and leaves the stored level at 3000.
        setting.findViewById<Button>(R.id.cancel_button).performClick()
        assertTrue(setting.isFinishing)
        assertEquals(3000, Setting(app).getWordLevel())

        settingButton.performClick()
        setting = startNext(main, SettingActivity::class.java)
        setting.findViewById<SeekBar>(R.id.SeekBar).progress = 42
        // Confirm stores 4200 from progress 42.
        setting.findViewById<Button>(R.id.confirm_button).performClick()
        assertEquals(4200, Setting(app).getWordLevel())
        // The Me button picks up the new level after confirm, through a waited update.
        waitUntil { settingButton.text.endsWith("4200") }

        // Once Me's view is gone, its receiver goes with it and leaves that view alone.
        main.openTab(R.id.navigation_home)
        // The level changes and the update broadcast is sent after Me's view is gone, so the old
        // button must keep 4200.
        Setting(app).setWordLevel(4300)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(app.getString(R.string.message_update_wordlevel)))
        waitUntil { true }
        assertTrue(settingButton.text.endsWith("4200"))
    }

    @Test
    fun aboutButtonsOpenTheirLinks() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Each button's click records a view intent, and its data string is collected in button
        // order.
        val links = listOf(R.id.PMButton, R.id.Coder1Button, R.id.Coder2Button).map {
            about.findViewById<Button>(it).performClick()
            shadowOf(about).nextStartedActivity.also { i -> assertEquals(Intent.ACTION_VIEW, i.action) }.dataString
        }
        // The first two buttons open the same link and the third opens another.
        assertEquals(listOf("https://twitter.com/example_dev1", "https://twitter.com/example_dev1",
            "https://twitter.com/example_dev2"), links)
    }
}
