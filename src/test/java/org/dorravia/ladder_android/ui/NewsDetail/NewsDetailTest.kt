/*
 * Checks NewsDetail and the paths that reach it: the open-link screen's validation, shared and
 * viewed links resolved through the manifest, and what reading a page does. The reading checks
 * cover history and unknown words, the dict and source links, and the read-later heart. No Backend
 * runs in this class, so dictionary lookups for uncached words get no answer. WebView behaviour is
 * driven through Robolectric's shadow: the tests read the last loaded url and call the recorded
 * WebViewClient directly, as the page would.
 */
package org.dorravia.ladder_android.ui.NewsDetail

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import java.net.URLEncoder
import org.dorravia.ladder_android.AppTest
import org.dorravia.ladder_android.OpenLinkActivity
import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.Setting
import org.dorravia.ladder_android.app
import org.dorravia.ladder_android.db
import org.dorravia.ladder_android.launchMain
import org.dorravia.ladder_android.model.DictCache
import org.dorravia.ladder_android.startNext
import org.dorravia.ladder_android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class NewsDetailTest : AppTest() {
    /**
     * Builds and fully sets up NewsDetail with the given intent.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(NewsDetail::class.java, intent).setup().get()

    /**
     * NewsDetail reads the url from the URL extra and the title from the TITLE extra.
     */
    private fun article(url: String, title: String) =
        Intent(app, NewsDetail::class.java).putExtra("URL", url).putExtra("TITLE", title)

    private fun webView(page: NewsDetail) = page.findViewById<WebView>(R.id.newsWebView)

    /** What a WebView on API 24+ hands to shouldOverrideUrlLoading when a link is tapped. */
    private fun tap(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun openLinkSendsOnlyValidUrlsToNewsDetail() {
        val main = launchMain()
        main.findViewById<FloatingActionButton>(R.id.openLinkActionButton).performClick()
        val screen = startNext(main, OpenLinkActivity::class.java)
        val input = screen.findViewById<TextInputEditText>(R.id.openLinkURLInput)
        val button = screen.findViewById<Button>(R.id.navOpenLinkButton)
        // An empty input and a non-url input are each rejected with a toast made of the input
        // followed by a fixed message, and nothing is started.
        listOf("", "not a link").forEach {
            input.setText(it)
            button.performClick()
            assertEquals(it + "看起来不是一个正确的地址", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(screen).nextStartedActivity)
        }
        input.setText("https://news.example/a")
        button.performClick()
        // A valid url starts NewsDetail with it in the URL extra.
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(NewsDetail::class.java.name, intent.component!!.className)
        assertEquals("https://news.example/a", intent.getStringExtra("URL"))
    }

    @Test
    fun sharedLinksReachNewsDetailThroughTheManifest() {
        // The stored level should appear as the words parameter of the loaded page.
        Setting(app).setWordLevel(2500)
        // The url is taken out of the surrounding text, with its query kept and the trailing word
        // dropped.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Read this: https://news.example/a?id=1&page=2 today")
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/b"))
        for ((intent, url) in listOf(send to "https://news.example/a?id=1&page=2", view to "https://news.example/b")) {
            // Resolving through the package manager proves that the manifest routes both intents
            // to NewsDetail.
            val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
            assertEquals(NewsDetail::class.java.name, target)
            val page = open(intent.setClassName(app, target))
            // The WebView loads the reader's get address with the stored level and the url
            // form-encoded.
            assertEquals("https://reader.example/get?words=2500&url=" + URLEncoder.encode(url, "UTF-8"), shadowOf(webView(page)).lastLoadedUrl)
        }
    }

    @Test
    fun readingStoresHistoryAndUnknownWordsAndOpensSources() {
        db { it.wordsDao().insertToDict(DictCache("rung", "n. 梯级", 0)) }
        val page = open(article("https://news.example/a", "A title"))
        val web = webView(page)
        val client = shadowOf(web).webViewClient
        // Finishing the page is simulated by calling the client with the loaded url.
        client.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // After the page finishes, the app passes its list of words to addAllRuby through a
        // javascript url; the list is empty here.
        assertEquals("javascript:addAllRuby(rubyObject,[])", shadowOf(web).lastLoadedUrl)
        // The page is recorded in history with the title from the intent.
        waitUntil { db { it.historysDao().getAll() }.map { it.url to it.title } == listOf("https://news.example/a" to "A title") }

        // A dict link is handled inside the app, records the word as unknown and opens the popup
        // on it.
        assertTrue(client.shouldOverrideUrlLoading(web, tap("dict://rung")))
        waitUntil { db { it.wordsDao().getAll() }.map { it.word } == listOf("rung") }
        val card = shadowOf(app).latestPopupWindow.contentView
        assertEquals("rung", card.findViewById<TextView>(R.id.wordNameTextView).text.toString())
        // With no server to ask, an uncached word's lookup ends without an entry.
        assertTrue(client.shouldOverrideUrlLoading(web, tap("dict://ladder")))
        waitUntil { card.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }

        // A source link opens its embedded url in a viewer.
        assertTrue(client.shouldOverrideUrlLoading(web, tap("source://https://news.example/a")))
        val browse = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://news.example/a", browse.action to browse.dataString)
        // A javascript url inside a source link is consumed and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, tap("source://javascript:alert(1)")))
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun heartTogglesReadLaterAndShowsItOnReopen() {
        val intent = article("https://news.example/a", "A title")
        fun toolbar(page: NewsDetail) = page.findViewById<Toolbar>(R.id.toolbar)
        // Reads the resource id that the heart icon was created from.
        fun icon(page: NewsDetail) = shadowOf(toolbar(page).menu.findItem(R.id.action_readitlater).icon).createdFromResId

        var page = open(intent)
        // The menu is filled after setup, so the heart item is waited for.
        waitUntil { toolbar(page).menu.findItem(R.id.action_readitlater) != null }
        assertEquals(R.drawable.ic_favorite_border_24px, icon(page))
        // Tapping the heart turns it filled at once and saves the article in the background.
        toolbar(page).menu.performIdentifierAction(R.id.action_readitlater, 0)
        assertEquals(R.drawable.ic_favorite_24px, icon(page))
        waitUntil { db { it.readitlatersDao().getAll() }.map { it.title } == listOf("A title") }

        page = open(intent)
        // On reopening, the saved state is loaded asynchronously, so both the icon and inFav are
        // waited for.
        waitUntil { icon(page) == R.drawable.ic_favorite_24px && page.inFav }
        toolbar(page).menu.performIdentifierAction(R.id.action_readitlater, 0)
        // A second tap clears the icon and removes the saved entry.
        assertEquals(R.drawable.ic_favorite_border_24px, icon(page))
        waitUntil { db { it.readitlatersDao().getAll() }.isEmpty() }

        // A shared link, saved before its page has finished and given it a title
        page = open(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/b")).setClass(app, NewsDetail::class.java))
        waitUntil { toolbar(page).menu.findItem(R.id.action_readitlater) != null }
        toolbar(page).menu.performIdentifierAction(R.id.action_readitlater, 0)
        // The entry is saved under the link's url even without a title.
        waitUntil { db { it.readitlatersDao().getAll() }.map { it.url } == listOf("https://news.example/b") }
    }
}
