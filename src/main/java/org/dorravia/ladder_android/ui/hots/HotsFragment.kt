/*
 * Shows a list of hot articles in a RecyclerView, backed by a local database table that is filled
 * from a JSON web feed. On creation the fragment first shows whatever rows are already stored,
 * then fetches the feed on a background coroutine, inserts each article, and redraws the list from
 * the database on the main thread. A swipe gesture repeats the fetch. reloadData and refresh share
 * the inflated root view and db, so onCreateView must set both before either runs.
 */
package org.dorravia.ladder_android.ui.hots

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import java.io.StringReader
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.model.AppDatabase
import org.dorravia.ladder_android.model.Hots
import org.dorravia.ladder_android.ui.home.NewsAdapter

class HotsFragment : Fragment() {
    var db: AppDatabase? = null

    private lateinit var hotsViewModel: HotsViewModel
    var hotsApiUrl = "https://news.example/hots"
    var root: View? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        hotsViewModel =
            ViewModelProviders.of(this).get(HotsViewModel::class.java)
        root = inflater.inflate(R.layout.fragment_hots, container, false)
        var layoutManager = LinearLayoutManager(getContext());
        layoutManager.orientation = RecyclerView.VERTICAL; // 设置 RecyclerView 布局方式为竖直布局
        root!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager;
        // db must be assigned before reloadData and refresh, because both use it from background
        // coroutines.
        db = AppDatabase.getInstance(context!!)
        // Stored rows appear at once, and refresh replaces them when its fetch finishes.
        reloadData(context!!)
        refresh(context!!)
        root!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refresh(context!!)
        }
        return root
    }

    /**
     * Reads all stored rows off the main thread, then sets a new adapter on the main dispatcher,
     * where views may be touched. Clearing the spinner here ends both a swipe refresh and the
     * startup refresh.
     */
    fun reloadData(context: Context) {
        GlobalScope.launch {
            var data = db!!.hotsDao().getAll()
            val uiScope = CoroutineScope(Dispatchers.Main)
            uiScope.launch {
                root!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = NewsAdapter(context, data)

                root!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }

        }
    }

    fun refresh(context: Context) {

        var uiScope = CoroutineScope(Dispatchers.Main)

        GlobalScope.launch {
            try {
                val url = URL(hotsApiUrl)

                val rawJson = url.readBytes()
                val result = rawJson.toString(Charsets.UTF_8)

                val parser: Parser = Parser.default()
                val json: JsonObject = parser.parse(StringReader(result)) as JsonObject
                var data = json["data"] as JsonObject
                // The body must be shaped like {"data":{"article":[...]}}; any other shape throws
                // a cast exception, which the catch below handles.
                var articles: JsonArray<JsonObject> = data["article"] as JsonArray<JsonObject>
                for (i in 0 until articles.size) {
                    val article = articles[i]
                    // The English locale keeps day and month names parseable whatever language the
                    // device uses.
                    val dateFormat: SimpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
                    var date: Date =
                        dateFormat.parse(article.string("createtime")!!)
                    // The article's position i in the feed becomes the first argument, so each
                    // refresh reuses keys 0, 1, 2 and so on; date.time is epoch milliseconds.
                    var hots = Hots(
                        i,
                        article.string("url")!!,
                        article.string("title")!!,
                        article.string("image")!!,
                        date.time
                    )
                    db!!.hotsDao().insert(hots)
                }

                // Reloading only after every insert means the list shows the whole feed at once.
                uiScope.launch {
                    reloadData(context)
                }

            } catch (e: Exception) {
                // Network, parse or missing-field failures are logged and the spinner is stopped;
                // rows inserted before the failure stay stored.
                Log.i("Error", e.localizedMessage ?: e.toString())
                uiScope.launch { root!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false }
            }
        }
    }
}
