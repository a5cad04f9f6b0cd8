package org.dorravia.ladder_android.ui.NewsDetail

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.Setting
import org.dorravia.ladder_android.model.AppDatabase
import org.dorravia.ladder_android.model.Historys
import org.dorravia.ladder_android.model.ReadItLaters
import org.dorravia.ladder_android.model.UnknownWords
import org.dorravia.ladder_android.ui.common.DictPopupWindow

class NewsDetail : AppCompatActivity() {
    var db: AppDatabase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_web_view)
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        Log.i( "menu", "after setSupportActionBar")

        // Extras are read only when the intent gives no URL, and TITLE is only ever taken from
        // extras.
        this.srcUrl = IntentUrl.urlFromIntent(intent)
        if (this.srcUrl === null) {
            val b = intent.getExtras()
            if (b !== null) {
                this.srcUrl = b.getString("URL")
                this.title = b.getString("TITLE")
            }
        }

        // Without a URL the activity fails at creation instead of loading an empty reader page.
        if (this.srcUrl === null) {
            throw Exception("Can not found any url in intent.")
        }

        Log.i("menu", "load db")
        db = AppDatabase.getInstance(this)

        val webView: WebView = findViewById(R.id.newsWebView)
        dictPopupWindow = DictPopupWindow(this)

        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        // Remote WebView debugging is switched on only for builds flagged as debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url!!.startsWith("dict://")) {
                    val word = url.substringAfter("/").substringAfter("/")
                    showWord(word, view!!)
                    return true
                } else if (url.startsWith("source://")) {
                    openSource(url.substringAfter("/").substringAfter("/"))
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            // This overload matches on the parsed scheme instead of the string prefix, but
            // extracts the word or target the same way.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if (request!!.url.scheme == "dict") {
                    val url = request.url.toString()
                    val word = url.substringAfter("/").substringAfter("/")
                    showWord(word, view!!)
                    return true
                } else if (request.url.scheme == "source") {
                    val url = request.url.toString()
                    openSource(url.substringAfter("/").substringAfter("/"))
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                webView.loadUrl("javascript:addAllRuby(rubyObject,[])");
                // This callback runs on every finished load, so the page title is used only when
                // no title exists yet, and a history row is written each time.
                if (title === null) {
                    title = view.title
                }
                // The row always stores srcUrl, not the url of the page that just finished.
                var h = Historys(srcUrl!!, title!!,"", System.currentTimeMillis())
                GlobalScope.launch {
                    db!!.historysDao().insert(h)
                }
            }
        })

        val webSettings: WebSettings = webView.getSettings()
        webSettings.setJavaScriptEnabled(true)
        val setting = Setting(this)

        val wordlevel = setting.getWordLevel()
        // srcUrl is encoded so its own query characters stay inside one parameter, e.g. "a?b=1"
        // becomes "a%3Fb%3D1".
        webView.loadUrl("https://reader.example/get?words=${wordlevel}&url=${URLEncoder.encode(this.srcUrl, "UTF-8")}");
    }

    var inFav: Boolean = false;
    var title: String? = null;
    var srcUrl: String? = null;
    var dictPopupWindow: DictPopupWindow? = null

    private fun openSource(target: String) {
        val uri = Uri.parse(target)
        // A target with no scheme, or a scheme other than http or https in any letter case, is
        // ignored.
        val scheme = uri.scheme ?: return
        if (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(intent)
        }
    }

    fun showWord(word:String, view: WebView) {
        // The word is saved with a timestamp on a background coroutine, and the popup opens
        // without waiting for the insert.
        val w = UnknownWords(word, System.currentTimeMillis())
        GlobalScope.launch {
            db!!.wordsDao().insert(w)
        }
        dictPopupWindow!!.popup(view, word)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_readitlater -> {
                // The icon changes at once, but inFav flips only after the database call finishes
                // inside the coroutine.
                if (inFav) {
                    item.setIcon(R.drawable.ic_favorite_border_24px)
                    GlobalScope.launch {
                        db!!.readitlatersDao().deleteByUrl(srcUrl!!)
                        inFav = false
                    }
                } else {
                    item.setIcon(R.drawable.ic_favorite_24px)
                    // When no title is known, the URL also serves as the title.
                    var r = ReadItLaters(srcUrl!!, title ?: srcUrl!!, "", System.currentTimeMillis())
                    GlobalScope.launch {
                        db!!.readitlatersDao().insert(r)
                        inFav = true
                    }
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.i( "menu", "onCreateOptionsMenu");

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.news_detail_toolbar, menu);

        var item = menu.findItem(R.id.action_readitlater)
        // The lookup runs off the main thread, and the icon and flag are set on the Main
        // dispatcher. If no entry is found, the default icon stays and inFav stays false.
        GlobalScope.launch {
            var news = db!!.readitlatersDao().findByLink(srcUrl!!)
            if (news != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    item.setIcon(R.drawable.ic_favorite_24px);
                    inFav = true;
                }
            }
        }
        return true;
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the popup created in onCreate.
        dictPopupWindow!!.onDestroy()
    }

    /**
     * The companion is named IntentUrl, so onCreate calls it as IntentUrl.urlFromIntent.
     */
    companion object IntentUrl {
        fun urlFromIntent(intent: Intent): String? {
            // Intent data counts only when its scheme starts with "http", which covers https.
            // Otherwise the shared EXTRA_TEXT is searched.
            if (intent.getData() !== null && intent.getScheme()!!.startsWith("http")) {
                return intent.getDataString()
            }

            var text = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (text !== null) {
                return findUrlInText(text)
            }
            return null
        }

        fun findUrlInText(text: String): String? {
            val m = Patterns.WEB_URL.matcher(text)
            if (m.find()) {
                return m.group()
            }
            return null
        }
    }
}
