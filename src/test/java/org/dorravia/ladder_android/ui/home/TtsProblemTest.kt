/*
 * Drives the home screen's text-to-speech problem button under Robolectric. Each test launches
 * MainActivity, then delivers an engine status by hand to the init listener of the last
 * TextToSpeech the shadow recorded. It then checks whether the floating button appears and what
 * the InstallGoogleTTS screen behind it shows and does. problemScreen is the shared path for the
 * two failure cases. The third test first registers a Google TTS service with the shadow package
 * manager, so the same success status leaves the button hidden.
 */
package org.dorravia.ladder_android.ui.home

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.dorravia.ladder_android.AppTest
import org.dorravia.ladder_android.MainActivity
import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.Setting
import org.dorravia.ladder_android.app
import org.dorravia.ladder_android.launchMain
import org.dorravia.ladder_android.startNext
import org.dorravia.ladder_android.ui.common.InstallGoogleTTS
import org.dorravia.ladder_android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class TtsProblemTest : AppTest() {
    private fun problemButton(main: MainActivity) = main.findViewById<FloatingActionButton>(R.id.ttsProblemButton)

    /** Home's engine check answers with [status]; the problem screen it then leads to. */
    private fun problemScreen(status: Int): InstallGoogleTTS {
        val main = launchMain()
        // The button must still be hidden before onInit runs, so that seeing it later can only
        // come from the status delivered next.
        assertEquals(View.GONE, problemButton(main).visibility)
        // The test calls the captured listener itself, so the engine status reaches Home only at
        // this point.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(status)
        // The button is revealed asynchronously, so the test polls instead of checking right after
        // onInit.
        waitUntil { problemButton(main).visibility == View.VISIBLE }
        problemButton(main).performClick()
        return startNext(main, InstallGoogleTTS::class.java)
    }

    @Test
    fun noGoogleEngineLeadsToTheInstallHelp() {
        // SUCCESS alone is not enough: no Google engine is registered in the package manager here,
        // so the screen must report the missing Google engine.
        val screen = problemScreen(TextToSpeech.SUCCESS)
        assertTrue(screen.findViewById<TextView>(R.id.errorInfoText).text.contains("没有安装Google文字转语音引擎"))
        screen.findViewById<Button>(R.id.readButton).performClick()
        val help = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://app-vendor.example/enreader-tts/", help.action to help.dataString)
        // The read button both starts the ACTION_VIEW help intent and finishes the screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun failedEngineIsExplainedAndTheCheckCanBeTurnedOff() {
        val screen = problemScreen(TextToSpeech.ERROR)
        assertTrue(screen.findViewById<TextView>(R.id.errorInfoText).text.contains("没有安装任何文字转语音引擎"))
        screen.findViewById<CheckBox>(R.id.ignoreCheckBox).performClick()
        // Ticking the box persists the setting at once, before the screen is closed.
        assertFalse(Setting(app).getShowTTSError())
        screen.findViewById<Button>(R.id.closeButton).performClick()
        assertTrue(screen.isFinishing)

        // Clearing the recorded instances means a null below can only mean that the relaunched
        // MainActivity created no TextToSpeech, so the check is skipped once it is turned off.
        ShadowTextToSpeech.reset()
        launchMain()
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun googleEngineKeepsTheButtonHidden() {
        val engine = ComponentName("com.google.android.tts", "com.google.android.tts.service.GoogleTTSService")
        shadowOf(app.packageManager).addServiceIfNotPresent(engine)
        // The service needs an intent filter for the TTS service action with the default category,
        // so that engine queries through the package manager find it.
        shadowOf(app.packageManager).addIntentFilterForService(engine,
            IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val main = launchMain()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil { true } // one frame: a show() animation would have started
        assertEquals(View.GONE, problemButton(main).visibility)
    }
}
