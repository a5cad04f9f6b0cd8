/*
 * Runs the app's networked features under Robolectric against a local Backend that is started once
 * for the whole class. The tests cover the update dialog, the Home and Hots feeds with their
 * scores, colours and photos, the dictionary popup's fetch and cache, and the sample words on the
 * setting screen. The Backend records every request it receives, and asked counts those that start
 * with a prefix, so tests compare counts before and after an action to prove that a request was or
 * was not made. Release data comes from a temporary properties file handed to the Backend, which
 * releaseOf rewrites before each launch. Answers arrive on background threads, so every assertion
 * that depends on them polls through waitUntil or settle.
 */
package org.dorravia.ladder_android

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.dorravia.ladder_android.model.News
import org.dorravia.ladder_android.ui.Me.SettingActivity
import org.dorravia.ladder_android.ui.common.DictPopupWindow
import org.dorravia.ladder_android.ui.home.NewsAdapter
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The features that talk to the backend, against its stand-in (stubs/server). */
class BackendTest : AppTest() {
    companion object {
        /**
         * Starts empty when the class loads; each releaseOf call replaces its whole content.
         */
        private val release = File.createTempFile("release", ".properties")
        private lateinit var backend: Backend

        /**
         * The server is started before any test so that launchMain can reach it; start() returns
         * the Backend itself, which is kept for its requests and articles.
         */
        @BeforeClass @JvmStatic fun startBackend() {
            backend = Backend(release = release).start()
        }

        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }

    /**
     * The request log grows across the whole class, so callers take a count before an action and
     * compare afterwards instead of expecting absolute values.
     */
    private fun asked(request: String) = backend.requests.count { it.startsWith(request) }

    /**
     * The score lookup that a card makes at word level 3000, the level launchMain stores by
     * default; the url is form-encoded so that it matches the recorded request text.
     */
    private fun info(url: String) = "api.example/info?words=3000&url=" + URLEncoder.encode(url, "UTF-8")

    /**
     * Null until the list has an adapter, so waits can poll it before the feed arrives.
     */
    private fun adapterOf(list: RecyclerView) = list.adapter as NewsAdapter?

    /** Gives answers still on their way time to arrive, and the main looper time to apply them. */
    private fun settle() {
        // The sleep lets answers on background threads land, and the waitUntil that passes at once
        // still idles the main looper for 50 ms, so posted results are applied.
        Thread.sleep(300)
        waitUntil { true }
    }

    /**
     * There are 86_400_000 ms in a day, so a daysAgo of 3.5 puts the date 302_400_000 ms back; the
     * date is formatted with English day and month names whatever the JVM locale is.
     */
    private fun releaseOf(version: Int, daysAgo: Double) {
        val date = Date(System.currentTimeMillis() - (daysAgo * 86_400_000).toLong())
        release.writeText("version=$version\nversionName=9.9\ndesc=new\nlink=https://reader.example/android\n" +
            "date=" + SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(date))
    }

    /** Launches the app, waits for its update check to be answered and returns the dialog it showed. */
    private fun updateDialog(): Pair<MainActivity, AlertDialog?> {
        // The count is taken before launching so that the wait below only sees this launch's
        // update check.
        val before = asked("reader.example/androidupdate")
        val main = launchMain()
        // Settling after the request arrives lets its answer reach the main thread before the
        // latest dialog is read.
        waitUntil { asked("reader.example/androidupdate") > before }
        settle()
        return main to ShadowDialog.getLatestDialog() as AlertDialog?
    }

    @Test
    fun updateDialogShowsForANewerReleaseOlderThanThreeDays() {
        // The cases that show no dialog come first, because getLatestDialog reports the latest
        // dialog of the whole test and an earlier one would hide these nulls. Version 1 shows
        // nothing even ten days after release, and version 2 shows nothing at two days.
        releaseOf(1, 10.0)
        assertNull(updateDialog().second)
        releaseOf(2, 2.0)
        assertNull(updateDialog().second)

        // A release without its description is only logged.
        releaseOf(2, 3.5)
        // The release is otherwise eligible (version 2, 3.5 days old); only its desc line is
        // removed.
        release.writeText(release.readText().replace("desc=new\n", ""))
        assertNull(updateDialog().second)

        // The same release with its description is the one case that shows the dialog.
        releaseOf(2, 3.5)
        val (main, dialog) = updateDialog()
        // The positive button opens the release link in a viewer.
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true } // the dialog hands the click on through the main looper
        // The viewer is started from main, the activity the dialog belongs to.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://reader.example/android", intent.action to intent.dataString)
    }

    @Test
    fun homeListsTheFeedAndEachCardTakesItsScoreAndPhoto() {
        // A stored article that is not in the Backend's feed; it is listed after the feed, which
        // makes 4 rows from 3 feed articles, and the Backend gives it no score.
        db { it.newsDao().insert(News("https://news.example/articles/gone.html", "Gone", "", 0)) }
        val main = launchMain()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { adapterOf(list)?.itemCount == 4 }
        // Home shows the feed in reverse order, with stored-only articles after it.
        assertEquals(backend.articles.reversed().map { it.title } + "Gone", adapterOf(list)!!.news.map { it.title })

        // rows sorts the views by adapter position, so rows[i] matches the i-th reversed article.
        val rows = rows(list, 4)
        backend.articles.reversed().forEachIndexed { i, article ->
            var score = 0
            // Polls the database until a positive score is stored and keeps it for the colour
            // check below.
            waitUntil { score = db { it.infoDao().getScore(article.url, 3000) }; score > 0 }
            assertEquals(article.image, db { it.infoDao().getPhoto(article.url) })
            val holder = list.getChildViewHolder(rows[i]) as NewsAdapter.MyViewHolder
            // Each card's line colour is its holder's hardColor of the stored score.
            waitUntil { (rows[i].findViewById<View>(R.id.lineImageView).background as ColorDrawable).color == holder.hardColor(score) }
            waitUntil { rows[i].findViewById<AppCompatImageView>(R.id.newsImageView).drawable is BitmapDrawable }
        }
        // The card without a score is collapsed rather than removed from the adapter.
        waitUntil { list.findViewHolderForAdapterPosition(3)?.itemView?.visibility == View.GONE }

        // A holder that showed the unknown card is shown again for a known one, also when the
        // unknown card's answer comes after the rebinding.
        val adapter = adapterOf(list)!!
        // A holder that is not attached to the list, so binding can be driven directly.
        val holder = adapter.onCreateViewHolder(list, 0)
        adapter.onBindViewHolder(holder, 3)
        waitUntil { holder.itemView.visibility == View.GONE }
        adapter.onBindViewHolder(holder, 0)
        // Rebinding restores both the visibility and the WRAP_CONTENT height, so collapsing must
        // change both.
        assertEquals(View.VISIBLE to RecyclerView.LayoutParams.WRAP_CONTENT, holder.itemView.visibility to holder.itemView.layoutParams.height)
        val gone = asked(info("https://news.example/articles/gone.html"))
        // Binding the unknown card and at once the known one leaves the unknown lookup pending
        // while the holder already shows the known card.
        adapter.onBindViewHolder(holder, 3)
        adapter.onBindViewHolder(holder, 0)
        waitUntil { asked(info("https://news.example/articles/gone.html")) > gone }
        settle()
        // The late answer for the unknown card must not hide a holder that now shows another card.
        assertEquals(View.VISIBLE, holder.itemView.visibility)

        val asked = backend.articles.map { asked(info(it.url)) }
        // Rebinding every row must send no new score request, because the scores are already
        // cached in the database.
        list.adapter!!.notifyDataSetChanged()
        waitUntil { true }
        assertEquals(asked, backend.articles.map { asked(info(it.url)) })
    }

    @Test
    fun hardColorRangesShareTheirEdges() {
        // hardColor needs only a holder, so an empty adapter and a bare FrameLayout suffice.
        val holder = NewsAdapter(app, emptyList()).onCreateViewHolder(FrameLayout(app), 0)
        val orange = Color.rgb(255, 165, 0)
        // Read in pairs: 100 and 90 are green, 89 and 80 yellow, 79 and 50 orange, 0 and -1 gray,
        // while 49, 101 and -2 fall outside every range and are red.
        assertEquals(listOf(Color.GREEN, Color.GREEN, Color.YELLOW, Color.YELLOW, orange, orange, Color.GRAY, Color.GRAY, Color.RED, Color.RED, Color.RED),
            listOf(100, 90, 89, 80, 79, 50, 0, -1, 49, 101, -2).map { holder.hardColor(it) })
    }

    @Test
    fun hotsListsEveryArticleInFeedOrder() {
        val main = launchMain()
        // Unlike Home, the Hots tab lists the feed in its own order, not reversed.
        main.openTab(R.id.navigation_dashboard)
        waitUntil { adapterOf(main.findViewById(R.id.recyclerView))?.news?.map { it.title } == backend.articles.map { it.title } }
    }

    @Test
    fun dictionaryPopupFetchesTheEntryOnceAndCachesIt() {
        val main = launchMain()
        val before = asked("dict.reader.example/dict?word=librarian")
        // Opening the popup twice for the same word must fetch it once; the second opening is
        // served from the database cache.
        repeat(2) {
            DictPopupWindow(main).popup(main.findViewById(R.id.nav_view), "librarian")
            val card = shadowOf(app).latestPopupWindow.contentView
            waitUntil { card.findViewById<TextView>(R.id.dictTextView).text.startsWith("librarian  图书管理员\n") }
        }
        assertEquals(before + 1, asked("dict.reader.example/dict?word=librarian"))
        // The fetched entry is stored in the word cache under the word.
        assertTrue(db { it.wordsDao().getDict("librarian") }!!.startsWith("librarian  图书管理员\n"))

        // A word tapped while the previous one is still being fetched keeps its own entry.
        val popup = DictPopupWindow(main)
        // The river lookup is still in flight when librarian is opened on the same popup.
        popup.popup(main.findViewById(R.id.nav_view), "river")
        popup.popup(main.findViewById(R.id.nav_view), "librarian")
        // Waiting for river's entry to be cached and then settling ensures its late answer has
        // been applied before the card is read.
        waitUntil { db { it.wordsDao().getDict("river") } != null }
        settle()
        val card = shadowOf(app).latestPopupWindow.contentView
        assertEquals("librarian", card.findViewById<TextView>(R.id.wordNameTextView).text.toString())
        assertTrue(card.findViewById<TextView>(R.id.dictTextView).text.startsWith("librarian  图书管理员\n"))
    }

    @Test
    fun settingShowsFiveWordsOfTheLevel() {
        // The setting screen shows five words starting at the level's line of the word list; level
        // 1000 gives subList(999, 1004).
        Setting(app).setWordLevel(1000)
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val words = File("stubs/server/data/words.txt").readLines()
        val shown = { listOf(R.id.word1, R.id.word2, R.id.word3, R.id.word4, R.id.word5).map { setting.findViewById<TextView>(it) } }
        waitUntil { shown().all { it.visibility == View.VISIBLE } && shown().map { it.text.toString() } == words.subList(999, 1004) }
        // Progress 20 gives level 2000, so the words move to subList(1999, 2004).
        setting.findViewById<SeekBar>(R.id.SeekBar).progress = 20
        waitUntil { shown().map { it.text.toString() } == words.subList(1999, 2004) }
    }
}
