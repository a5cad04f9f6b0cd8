/*
 * Shows the reading history as a vertical list. onCreate sets up the layout manager, loads every
 * history row from the database on a coroutine off the main thread, converts the rows to News
 * items and then sets NewsAdapter on the main thread. The list is read once, when the activity is
 * created.
 */
package org.dorravia.ladder_android.ui.Me

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.util.ArrayList

import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.model.AppDatabase
import org.dorravia.ladder_android.model.News
import org.dorravia.ladder_android.ui.home.NewsAdapter

class HistoryActivity : AppCompatActivity()
{
    var db : AppDatabase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_history)

        var layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        // The database handle must be set before the coroutine below dereferences it.
        db = AppDatabase.getInstance(this)
        // Load history in the background, then show it on the main thread
        GlobalScope.launch {
            // This query runs on the coroutine's background dispatcher, which keeps database work
            // off the UI thread.
            val allNews = db!!.historysDao().getAll()

            var newsContainer = ArrayList<News>()
            for(n in allNews)
            {
                // History rows carry no value for the third News field, so an empty string is
                // passed.
                newsContainer.add(News(n.url, n.title, "", n.date))
            }

            // Views may only be touched on the main thread, so the adapter is attached from a
            // main-dispatcher coroutine.
            CoroutineScope(Dispatchers.Main).launch {
                val adapter = NewsAdapter(this@HistoryActivity, newsContainer)
                findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            }
        }
    }
}
