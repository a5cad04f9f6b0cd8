// Stand-in for the RSS parser library com.prof.rssparser, which no registry serves: only what
// HomeFragment calls. It fetches the feed and reads each RSS <item>'s title, link and pubDate.
package com.prof.rssparser

import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element

data class Article(var title: String? = null, var link: String? = null, var pubDate: String? = null)

class Parser {
    suspend fun getArticles(url: String): List<Article> = withContext(Dispatchers.IO) {
        val document = URL(url).openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        val items = document.getElementsByTagName("item")
        (0 until items.length).map { i ->
            val item = items.item(i) as Element
            fun text(tag: String) = item.getElementsByTagName(tag).item(0)?.textContent?.trim()
            Article(text("title"), text("link"), text("pubDate"))
        }
    }
}
