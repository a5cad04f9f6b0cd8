/*
 * Lets the user choose a word level with a seek bar in steps of 100 and previews five sample words
 * for that level, fetched from a web service. The field wordlevel is shared by the bar listener,
 * the confirm button and the fetch coroutine. Each bar change updates the label and starts a new
 * fetch. The level is stored through Setting and announced by local broadcast only on confirm;
 * cancel just closes the screen.
 */
package org.dorravia.ladder_android.ui.Me

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.Setting
import java.io.StringReader
import java.net.URL

class SettingActivity : AppCompatActivity() {
    /**
     * Holds the level currently chosen on screen, which is not yet saved. It is never set to null
     * in this class, so the !! uses hold.
     */
    var wordlevel: Int? = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setSupportActionBar(findViewById(R.id.toolbar))
        val setting = Setting(this@SettingActivity)
        wordlevel = setting.getWordLevel()

        // the seek bar position is the word level in steps of 100
        val seekBar = findViewById<SeekBar>(R.id.SeekBar)
        // Integer division maps the stored level to the bar, for example 250 gives progress 2. The
        // label below still shows 250 until the bar is moved.
        seekBar.progress = wordlevel!! / 100
        findViewById<TextView>(R.id.LevelNumberText).text = wordlevel!!.toString()
        getLevelWords()
        // The listener is attached after the initial progress is set, so that assignment does not
        // trigger a second fetch.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // For example, progress 7 gives level 700.
                wordlevel = progress * 100
                findViewById<TextView>(R.id.LevelNumberText).text = wordlevel!!.toString()
                getLevelWords()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        findViewById<Button>(R.id.cancel_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
        findViewById<Button>(R.id.confirm_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The new level is saved only here.
                setting.setWordLevel(wordlevel!!)
                // The change is announced by a local broadcast whose action is the
                // message_update_wordlevel string.
                LocalBroadcastManager.getInstance(this@SettingActivity).sendBroadcast(Intent().setAction(getString(R.string.message_update_wordlevel)))
                finish()
            }
        })
    }

    fun getLevelWords() {
        // fetch words and set text view
        findViewById<TextView>(R.id.word1).visibility = TextView.INVISIBLE
        findViewById<TextView>(R.id.word2).visibility = TextView.INVISIBLE
        findViewById<TextView>(R.id.word3).visibility = TextView.INVISIBLE
        findViewById<TextView>(R.id.word4).visibility = TextView.INVISIBLE
        findViewById<TextView>(R.id.word5).visibility = TextView.INVISIBLE
        // Captures the level at call time, so that both the request and the later staleness check
        // use this value rather than whatever wordlevel has become since.
        val level = wordlevel
        GlobalScope.launch {
            val weburl = "https://reader.example/level?words=" + level!!.toString()
            val url = URL(weburl)
            var text: String
            val wordarray: List<String>
            try {
                text = url.readText()
                val parser: Parser = Parser.default()
                val json: JsonObject = parser.parse(StringReader(text)) as JsonObject
                // The answer must be a JSON object with a "words" string separated by commas. For
                // example, "a,b,c,d,e" splits into five entries.
                val result = json.getValue("words") as String
                wordarray = result.split(",")
            } catch (e: Exception) {
                // On any network failure, or an answer without a words string, the words simply
                // stay hidden.
                return@launch
            }
            // The views are updated on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                // Words of a level the bar has since left are not shown.
                if (level != wordlevel) return@launch
                // With fewer than five words, the index throws and the error is caught. Some texts
                // may already be set, but all words stay hidden, because visibility is only
                // switched after all five texts are assigned.
                try {
                    findViewById<TextView>(R.id.word1).text = wordarray[0]
                    findViewById<TextView>(R.id.word2).text = wordarray[1]
                    findViewById<TextView>(R.id.word3).text = wordarray[2]
                    findViewById<TextView>(R.id.word4).text = wordarray[3]
                    findViewById<TextView>(R.id.word5).text = wordarray[4]
                    findViewById<TextView>(R.id.word1).visibility = TextView.VISIBLE
                    findViewById<TextView>(R.id.word2).visibility = TextView.VISIBLE
                    findViewById<TextView>(R.id.word3).visibility = TextView.VISIBLE
                    findViewById<TextView>(R.id.word4).visibility = TextView.VISIBLE
                    findViewById<TextView>(R.id.word5).visibility = TextView.VISIBLE
                } catch (e: Exception) {
                }
            }
        }
    }
}
