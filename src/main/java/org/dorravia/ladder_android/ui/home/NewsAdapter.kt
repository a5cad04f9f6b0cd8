/*
 * Shows news items as cards in a RecyclerView, and tapping a card opens the detail screen with the
 * item's url and title. Binding a card fills in the title and date, then starts a background
 * coroutine. The coroutine reads the item's photo and difficulty score from the local database; if
 * either is missing, it fetches both from a remote info endpoint, caches them and paints the card.
 * Each holder records the url it currently shows, and every main-thread update checks that url
 * first, so a late result for a recycled card is dropped. A card whose fetch fails is collapsed to
 * zero size, and rebinding shows it again.
 */
package org.dorravia.ladder_android.ui.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import coil.api.load

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser

import java.io.StringReader
import java.net.URL
import java.net.URLEncoder
import java.sql.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.Setting
import org.dorravia.ladder_android.model.AppDatabase
import org.dorravia.ladder_android.model.News
import org.dorravia.ladder_android.model.Photos
import org.dorravia.ladder_android.model.Scores
import org.dorravia.ladder_android.ui.NewsDetail.NewsDetail

/**
 * The card count follows the size of news, and the same context both inflates cards and starts the
 * detail activity.
 */
class NewsAdapter(var context: Context, var news: List<News>): RecyclerView.Adapter<NewsAdapter.MyViewHolder>() {
    override fun getItemCount(): Int {
        return news.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.setData(news[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(this.context).inflate(R.layout.newscard, parent, false)
        return MyViewHolder(view, context)
    }

    /**
     * The holder is inner so the click listener can reach the adapter's context. wordLevel is read
     * once when the holder is created, so scores use the level in effect at that moment.
     */
    inner class MyViewHolder(itemView: View, context: Context): RecyclerView.ViewHolder(itemView) {
        var wordLevel = Setting(context).getWordLevel()
        var db = AppDatabase.getInstance(context)
        /**
         * The url this holder shows now; a background result for another url arrives too late and
         * is dropped.
         */
        var shownUrl: String? = null
        /**
         * news must not be null, because the !! dereferences throw otherwise.
         */
        fun setData(news: News?) {
            itemView.setOnClickListener {
                Log.i("Home", "click on itemView")
                val intent = Intent(this@NewsAdapter.context, NewsDetail::class.java)
                intent.putExtra("URL", news!!.url)
                intent.putExtra("TITLE", news.title)
                ContextCompat.startActivity(this@NewsAdapter.context, intent, null)
            }
            itemView.findViewById<TextView>(R.id.textView).text = news!!.title
            itemView.findViewById<TextView>(R.id.dateTextView).text = Date(news.date).toLocaleString()
            // The image is cleared so the previous item's photo does not linger while the new one
            // loads.
            itemView.findViewById<AppCompatImageView>(R.id.newsImageView).setImageResource(android.R.color.transparent)
            // A recycled holder may have been collapsed for the previous item, so show it again.
            itemView.visibility = View.VISIBLE
            // These params undo the zero width and height set when a failed fetch collapsed this
            // holder for an earlier item.
            val params = itemView.layoutParams as RecyclerView.LayoutParams
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            itemView.layoutParams = params
            // shownUrl is set before the coroutine starts so its guards compare against this item.
            shownUrl = news.url
            this.getScoreAndPhoto(news)
        }

        fun getScoreAndPhoto(news: News) {
            // GlobalScope runs on the Default dispatcher, which keeps database and network work
            // off the main thread. Each view change is posted to Main.
            GlobalScope.launch {
                var imageUrl = db!!.infoDao().getPhoto(news.url)
                if (imageUrl != null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        if (shownUrl != news.url) return@launch
                        itemView.findViewById<AppCompatImageView>(R.id.newsImageView).load(imageUrl)
                    }
                }
                var score = db!!.infoDao().getScore(news.url, wordLevel)
                // Only a positive score counts as cached, so zero or a negative value triggers a
                // server request.
                if (score > 0) {
                    CoroutineScope(Dispatchers.Main).launch {
                        if (shownUrl != news.url) return@launch
                        itemView.findViewById<AppCompatImageView>(R.id.lineImageView).setBackgroundColor(hardColor(score))
                    }
                }
                // Ask the server only when the photo or the score is not cached yet
                if (imageUrl == null || score <= 0) {
                    // The article url is encoded so its own query characters do not mix with this
                    // request's parameters.
                    val infoUrl = "https://api.example/info?words=$wordLevel&url=${URLEncoder.encode(news.url, "UTF-8")}"
                    try {
                        val parser = Parser.default()
                        val text = URL(infoUrl).readText()
                        val jsonData = parser.parse(StringReader(text)) as JsonObject
                        val imageUrl = jsonData.string("image")
                        // A missing score field throws and collapses the card. A non-numeric score
                        // gives null and is skipped.
                        val score = jsonData.string("score")!!.toIntOrNull()

                        // An empty image string is treated the same as no image.
                        if (imageUrl != null && imageUrl != "") {
                            val photos = Photos(news.url, imageUrl, "")
                            db!!.infoDao().insertPhoto(photos)
                            CoroutineScope(Dispatchers.Main).launch {
                                if (shownUrl != news.url) return@launch
                                itemView.findViewById<AppCompatImageView>(R.id.newsImageView).load(imageUrl)
                            }
                        }
                        if (score != null && score > 0) {
                            // Scores are cached per word level, so the same article gets a
                            // separate entry for each level.
                            val scores = Scores(wordLevel, news.url, score)
                            db!!.infoDao().insertScore(scores)
                            CoroutineScope(Dispatchers.Main).launch {
                                if (shownUrl != news.url) return@launch
                                itemView.findViewById<AppCompatImageView>(R.id.lineImageView).setBackgroundColor(hardColor(score))
                            }
                        }
                    } catch (e: Exception) {
                        // Collapse the card when its info can't be loaded
                        CoroutineScope(Dispatchers.Main).launch {
                            // Any failure reaches this block, including network errors, parse
                            // errors and a non-object cast.
                            if (shownUrl != news.url) return@launch
                            itemView.visibility = View.GONE
                            val params = itemView.layoutParams as RecyclerView.LayoutParams
                            params.height = 0
                            params.width = 0
                            itemView.layoutParams = params
                        }
                    }
                }
            }
        }

        /**
         * The checks overlap at their edges, so the first match wins. For example, 90 gives green,
         * 80 gives yellow, 50 gives orange, 0 or -1 gives gray, and 30, 101 or -5 give red.
         */
        fun hardColor(hard: Int): Int {
            if (90 <= hard && 100 >= hard) {
                return Color.GREEN
            } else if (80 <= hard && 90 >= hard) {
                return Color.YELLOW
            } else if (50 <= hard && 80 >= hard) {
                return Color.rgb(255, 165, 0)
            } else if (hard == 0 || hard == -1) {
                return Color.GRAY
            } else {
                return Color.RED
            }
        }
    }
}
