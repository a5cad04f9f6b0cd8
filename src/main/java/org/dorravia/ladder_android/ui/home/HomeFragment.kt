/*
 * Shows a list of news rows from a local database, adds rows from an RSS feed, and checks the
 * device's text-to-speech engines. onCreateView sets up the list, shows the stored rows and starts
 * a feed fetch; a swipe starts another fetch. refresh parses the feed on a background coroutine,
 * inserts each article, then calls reloadData, which reads all rows and swaps in a new adapter on
 * the main thread. root, db and intent are set in onCreateView and must exist before reloadData,
 * refresh or onInit run; onInit adds an extra to intent, which the problem button then starts.
 */
package org.dorravia.ladder_android.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import com.prof.rssparser.Article
import com.prof.rssparser.Parser

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.dorravia.ladder_android.OpenLinkActivity
import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.Setting
import org.dorravia.ladder_android.model.AppDatabase
import org.dorravia.ladder_android.model.News
import org.dorravia.ladder_android.ui.common.InstallGoogleTTS

class HomeFragment : Fragment(), TextToSpeech.OnInitListener {

    private var homeViewModel: HomeViewModel? = null
    var root: View? = null
    var tts: TextToSpeech? = null
    /**
     * Built in onCreateView before the TTS check, so onInit can add an "error" extra to this same
     * instance, which the problem button later starts.
     */
    var intent: Intent? = null
    var db: AppDatabase? = null

    /**
     * Feed read by refresh; each item's link, title and pubDate become one stored row.
     */
    var rssUrl = "https://news.example/newsapi?name=main&ver=1.0"

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val setting = Setting(this.context!!)

        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel::class.java)
        root = inflater.inflate(R.layout.fragment_home, container, false)

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL

        root!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        db = AppDatabase.getInstance(context!!)

        // Stored rows show at once while the network fetch below runs; reloadData runs again when
        // that fetch succeeds.
        reloadData(this.context!!)
        refresh(this.context!!)

        root!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refresh(this.context!!)
        }

        intent = Intent(context!!, InstallGoogleTTS::class.java)
        root!!.findViewById<FloatingActionButton>(R.id.ttsProblemButton).setOnClickListener {
            ContextCompat.startActivity(context!!, intent!!, null)
        }

        // check TTS settings. if not exists Google TTS, show button which leads to how to install Google TTS.
        if (setting.getShowTTSError()) checkGoogleTTS()

        root!!.findViewById<FloatingActionButton>(R.id.openLinkActionButton)
                .setOnClickListener {
                    val intent = Intent(context!!, OpenLinkActivity::class.java)
                    ContextCompat.startActivity(context!!, intent, null)
                }
        return root
    }


    fun reloadData(context: Context) {
        // The database read runs off the main thread; the view work then moves to
        // Dispatchers.Main, because views may only be touched there.
        GlobalScope.launch {
            val data: List<News> = db!!.newsDao().getAll()
            CoroutineScope(Dispatchers.Main).launch {
                // A fresh adapter replaces the whole list on each call, and the swipe spinner is
                // stopped at the same time.
                val adapter = NewsAdapter(context, data)
                root!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                root!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                        false
            }
        }
    }

    fun refresh(context: Context) {
        val main = CoroutineScope(Dispatchers.Main)
        GlobalScope.launch {
            try {
                val parser = Parser()
                val articles: List<Article> = parser.getArticles(rssUrl)
                articles.forEach {
                    // The pattern matches dates such as "Mon, 02 Jan 2006 15:04:05 +0000";
                    // Locale.ENGLISH lets day and month names parse whatever the device language
                    // is.
                    val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
                    // A missing pubDate, link or title, or a date that fails to parse, throws. The
                    // catch below then skips the remaining articles and the reload (rows already
                    // inserted stay) and stops the refresh spinner.
                    val date = (sdf.parse(it.pubDate!!))
                    // Row built from the link, the title, an empty string and the publication time
                    // as epoch milliseconds.
                    val news = News(it.link!!, it.title!!, "", date.time)
                    db!!.newsDao().insert(news)
                }
                // Reached only when every article was inserted; reloadData starts its own
                // background read.
                main.launch { reloadData(context) }
            } catch (e: Exception) {
                Log.i("Error", e.localizedMessage ?: e.toString())
                main.launch { root!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false }
            }
        }
    }

    // check TTS status.
    fun checkGoogleTTS() {
        tts = TextToSpeech(context, this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the engine opened by checkGoogleTTS; tts stays null if the check was skipped.
        tts?.shutdown()
    }

    /**
     * Called by TextToSpeech once the engine started in checkGoogleTTS has finished starting up or
     * has failed.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            var googleCheck = false
            // Scans every installed engine for Google's package name; any match sets the flag.
            for (engine in tts!!.engines) {
                if (engine.name == "com.google.android.tts") {
                    googleCheck = true
                }
            }
            if (!googleCheck) {
                // The extra tells the started screen which case applies: engines exist but none is
                // Google's, as opposed to "noTTS" below, where the engine could not start.
                intent!!.putExtra("error", "noGoogleTTS")
                showProblemButton()
            }
        } else {
            intent!!.putExtra("error", "noTTS")
            showProblemButton()
            Log.e("TTS", "Initilization Failed!")
        }

    }

    // if TTS is missing or not Google, show button.
    fun showProblemButton() {
        root!!.findViewById<FloatingActionButton>(R.id.ttsProblemButton).show()
    }

}
