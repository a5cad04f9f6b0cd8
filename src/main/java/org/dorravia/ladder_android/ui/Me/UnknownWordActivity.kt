/*
 * Shows the words from the database's word DAO as a vertical list. onCreate sets the layout and a
 * linear layout manager on the recycler view. It then reads the words from the DAO's getAll on a
 * background coroutine and hands them to a DictAdapter on the main thread.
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

class UnknownWordActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the coroutine starts, so the coroutine's db!! finds it set.
     */
    var db: AppDatabase? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unknown_word)

        val context = this
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        // The layout manager is attached before the adapter arrives, so the list can lay out as
        // soon as the adapter is set.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        db = AppDatabase.getInstance(context)

        // Load the words off the main thread, then bind them on the main thread
        GlobalScope.launch {
            val words = db!!.wordsDao().getAll()
            CoroutineScope(Dispatchers.Main).launch {
                val adapter = DictAdapter(context, words)
                findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            }
        }

    }
}
