/*
 * Shows a dictionary card for a tapped word in a popup at the bottom of the screen, and speaks the
 * word when auto-speak is on. The constructor creates the text-to-speech engine, inflates the card
 * once and reads the auto-speak setting. Each popup call reuses that card: it fills the card from
 * the local dict cache, or fetches the entry over the network and stores it in the cache first.
 * Views are updated on the main thread. The owner must call onDestroy to stop and release the
 * speech engine.
 */
package org.dorravia.ladder_android.ui.common

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.Setting
import org.dorravia.ladder_android.model.AppDatabase
import org.dorravia.ladder_android.model.DictCache

class DictPopupWindow(context: Context?): TextToSpeech.OnInitListener {
    var popupWindow: PopupWindow? = null
    /**
     * The default is replaced in init by the stored setting.
     */
    var autoTTS: Boolean = true
    var tts: TextToSpeech? = null
    /**
     * Inflated once and shared by every popup call; each call rewrites its views.
     */
    var dictCard: View? = null
    var db: AppDatabase? = null

    init {

        val inflater = LayoutInflater.from(context)

        tts = TextToSpeech(context, this, "com.google.android.tts")
        dictCard = inflater.inflate(R.layout.dictcard, null)

        val setting = Setting(context!!)

        db = AppDatabase.getInstance(context)
        autoTTS = setting.getAutoTTS()

    }

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            // The failure is only logged; tts stays non-null, so later speak calls still reach it.
            Log.e("TTS", "Initilization Failed!")
        }
    }

    fun popup(view: View, word: String) {

        if (autoTTS){
            tts!!.language = Locale.US
            // QUEUE_ADD plays the word after any speech already queued instead of cutting it off.
            tts!!.speak(word, TextToSpeech.QUEUE_ADD, null)
        }

        // A window is built and shown only when none is open. While one is open, later calls
        // refresh the card in place.
        if (popupWindow == null) {
            popupWindow = PopupWindow(
                dictCard,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                false
            )
            popupWindow!!.showAtLocation(view, Gravity.BOTTOM, 0, 0)
        }

        val wordNameTextView = dictCard!!.findViewById<TextView>(R.id.wordNameTextView)
        val dictTextView = dictCard!!.findViewById<TextView>(R.id.dictTextView)
        // Clearing the old definition and showing the spinner first keeps the previous word's text
        // off screen while the lookup runs.
        dictTextView.text = ""
        val speakButton: ImageButton = dictCard!!.findViewById(R.id.speakButton)
        val closeButton: ImageButton = dictCard!!.findViewById(R.id.closeButton)
        val progressBar = dictCard!!.findViewById<ProgressBar>(R.id.progressBar);
        progressBar.visibility = View.VISIBLE

        // The listeners are set again on each call, so the speak button always uses the current
        // word.
        closeButton.setOnClickListener {
            popupWindow!!.dismiss()
            // Clearing the field makes the next popup build and show a new window.
            popupWindow = null
        }

        speakButton.setOnClickListener {
            tts!!.language = Locale.US
            tts!!.speak(word, TextToSpeech.QUEUE_ADD, null)
        }

        // Use the cached entry if present, otherwise fetch it and cache it
        GlobalScope.launch {

            var dict = db!!.wordsDao().getDict(word)

            if (dict == null) {
                try {
                    val dictJson =
                        URL("https://dict.reader.example/dict?word=${URLEncoder.encode(word, "UTF-8")}").readText()

                    // The cache row holds the word, the raw JSON and the fetch time in
                    // milliseconds.
                    db!!.wordsDao().insertToDict(
                        DictCache(
                            word,

                            dictJson,
                            System.currentTimeMillis()
                        )
                    )

                    dict = dictJson
                } catch (e: Exception) {
                    // A failed fetch caches nothing and leaves the entry empty.
                    Log.e("dict", e.localizedMessage ?: e.toString())
                }

            }

            CoroutineScope(Dispatchers.Main).launch {
                // A lookup that ends after another word was tapped leaves that word's card alone.
                if (wordNameTextView.text.toString() != word) return@launch

                progressBar.visibility =
                    View.GONE
                // The raw JSON text is shown as-is.
                dictTextView.text = dict
            }
        }

        // This runs before the block posted to the main thread when popup is called from the UI
        // thread. The check there therefore compares against the latest tapped word: tap "cat" and
        // then "dog", and the late "cat" result returns without drawing.
        wordNameTextView.text = word

    }

    /**
     * After shutdown, tts is left set, so the engine is not used again once this has been called.
     */
    fun onDestroy() {

        if (tts != null) {
            tts!!.stop()
            tts!!.shutdown()
        }

    }
}
