/*
 * Checks the Me section's three lists: history, read later and unknown words. Each test seeds the
 * database through db, opens the activity, and waits through rows until the expected number of
 * rows is bound, then checks the order, texts and what a tap opens. Article cards get a cached
 * score and photo first, so they stay shown without any server.
 */
package org.dorravia.ladder_android.ui.Me

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.app
import org.dorravia.ladder_android.AppTest
import org.dorravia.ladder_android.db
import org.dorravia.ladder_android.model.AppDatabase
import org.dorravia.ladder_android.model.DictCache
import org.dorravia.ladder_android.model.Historys
import org.dorravia.ladder_android.model.Photos
import org.dorravia.ladder_android.model.ReadItLaters
import org.dorravia.ladder_android.model.Scores
import org.dorravia.ladder_android.model.UnknownWords
import org.dorravia.ladder_android.rows
import org.dorravia.ladder_android.ui.NewsDetail.NewsDetail
import org.dorravia.ladder_android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ListsTest : AppTest() {
    /**
     * Returns the activity together with its bound row views, ordered by adapter position.
     */
    private fun <T : Activity> open(cls: Class<T>, count: Int): Pair<T, List<View>> {
        val activity = Robolectric.buildActivity(cls).setup().get()
        return activity to rows(activity.findViewById<RecyclerView>(R.id.recyclerView), count)
    }

    /** A card whose score and photo are cached asks no server, so it stays shown. */
    private fun AppDatabase.cacheCard(url: String) {
        // Score 95 at level 3000 with a photo entry.
        infoDao().insertScore(Scores(3000, url, 95))
        infoDao().insertPhoto(Photos(url, "$url.png", ""))
    }

    private fun text(row: View, id: Int = R.id.textView) = row.findViewById<TextView>(id).text.toString()

    /**
     * A tap on a row must start NewsDetail with the row's url in the URL extra.
     */
    private fun assertTapOpensNewsDetail(activity: Activity, row: View, url: String) {
        row.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NewsDetail::class.java.name, intent.component!!.className)
        assertEquals(url, intent.getStringExtra("URL"))
    }

    @Test
    fun historyShowsTheFiftyNewestAndOpensThem() {
        // 52 pages dated 1000 to 52000 ms, so the fifty newest are pages 52 down to 3 and pages 1
        // and 2 are left out.
        db { d -> (1..52).forEach {
            d.historysDao().insert(Historys("https://news.example/$it", "page $it", "", it * 1000L))
            d.cacheCard("https://news.example/$it")
        } }
        val (activity, rows) = open(HistoryActivity::class.java, 50)
        assertEquals(listOf("page 52", "page 51"), rows.take(2).map { text(it) })
        assertTapOpensNewsDetail(activity, rows[0], "https://news.example/52")
    }

    @Test
    fun readLaterShowsNewestFirstAndOpensThem() {
        db { d ->
            d.readitlatersDao().insert(ReadItLaters("https://news.example/old", "old", "", 1), ReadItLaters("https://news.example/new", "new", "", 2))
            listOf("old", "new").forEach { d.cacheCard("https://news.example/$it") }
        }
        val (activity, rows) = open(ReaditlaterActivity::class.java, 2)
        assertEquals(listOf("new", "old"), rows.map { text(it) })
        // rows[1] is the older entry.
        assertTapOpensNewsDetail(activity, rows[1], "https://news.example/old")
    }

    @Test
    fun unknownWordsShowNewestFirstWithTimeAndOpenThePopup() {
        db {
            // ladder is newer, so it is listed first.
            it.wordsDao().insert(UnknownWords("ladder", 2_000_000), UnknownWords("rung", 1_000_000))
            // Only rung has a cached entry, so its popup fills without a server.
            it.wordsDao().insertToDict(DictCache("rung", "n. 梯级", 0))
        }
        val (_, rows) = open(UnknownWordActivity::class.java, 2)
        assertEquals(listOf("ladder", "rung"), rows.map { text(it) })
        // The time is formatted as yyyy.MM.dd HH:mm in the default time zone.
        assertEquals(SimpleDateFormat("yyyy.MM.dd HH:mm").format(Date(1_000_000)), text(rows[1], R.id.dateTextView))

        rows[1].performClick()
        val card = shadowOf(app).latestPopupWindow.contentView
        assertEquals("rung", card.findViewById<TextView>(R.id.wordNameTextView).text.toString())
        // The popup shows the cached entry text as it is.
        waitUntil { card.findViewById<TextView>(R.id.dictTextView).text.toString() == "n. 梯级" }
    }
}
