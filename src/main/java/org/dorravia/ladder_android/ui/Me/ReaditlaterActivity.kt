/*
 * Lists the saved read-it-later entries in a vertical list. All stored rows are read off the main
 * thread, and each row becomes a News with an empty third field. The list is then handed to a
 * NewsAdapter on the main thread.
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
import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.model.AppDatabase
import org.dorravia.ladder_android.model.News
import org.dorravia.ladder_android.model.ReadItLaters
import org.dorravia.ladder_android.ui.home.NewsAdapter

class ReaditlaterActivity : AppCompatActivity() {
    var db: AppDatabase? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_readitlater)
        val context = this
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        db = AppDatabase.getInstance(context)
        GlobalScope.launch {
            val newsList: MutableList<News> = ArrayList()
            // This runs in a GlobalScope coroutine, so the database query happens off the main
            // thread. db was set just above, so the !! finds it non-null.
            val readlaterList = db!!.readitlatersDao().getAll()
            // Each entry's url, title and date carry over in that order.
            readlaterList.forEach { e: ReadItLaters -> newsList.add(News(e.url, e.title,
                    "", e.date)) }
            // The RecyclerView may only be touched on the main thread, so the adapter is attached
            // there once the list is complete.
            CoroutineScope(Dispatchers.Main).launch {
                val newsAdapter = NewsAdapter(context, newsList)
                findViewById<RecyclerView>(R.id.recyclerView).adapter = newsAdapter
            }
        }
    }
}
