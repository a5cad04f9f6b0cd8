// Stand-in for the app's backend (reader.example, dict.reader.example, news.example and
// api.example), which cannot be had here. It serves exactly the requests the app makes and
// computes each answer from the request and its own small data files (stubs/server/data): a
// ranked word list, a dictionary, a release file and a few articles with a placeholder image
// each. It listens on 127.0.0.1:443 with the test certificate the build makes; the JVM's hosts
// file and trust store point the app's host names at it.
package backend

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Properties
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Backend(private val data: File = File("stubs/server/data"), private val release: File = File(data, "release.properties")) {
    private class Answer(val type: String, val body: ByteArray, val status: Int = 200)

    class Article(file: File) {
        private val lines = file.readLines()
        val id = file.nameWithoutExtension
        val title = lines[0]
        val date = lines[1]
        val paragraphs = lines.drop(2)
        val url = "https://news.example/articles/$id.html"
        val image = "https://news.example/images/$id.png"
    }

    private val words = File(data, "words.txt").readLines()
    private val ranks = words.withIndex().associate { (i, word) -> word to i + 1 }
    private val dictionary = File(data, "dict.txt").readLines().map { it.split("\t") }.associateBy { it[0] }
    val articles = File(data, "articles").listFiles()!!.sortedBy { it.name }.map { Article(it) }

    /** Every request served, as host + path + query, for tests that check what was asked. */
    val requests = ConcurrentLinkedQueue<String>()
    private lateinit var server: HttpsServer

    fun start(): Backend {
        val keys = KeyStore.getInstance("PKCS12")
        val password = "changeit".toCharArray()
        File(System.getProperty("test.tls.dir", "target/test-tls"), "server.p12").inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> try { serve(exchange) } finally { exchange.close() } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val where = exchange.requestHeaders.getFirst("Host").substringBefore(":") + exchange.requestURI.path
        val query = exchange.requestURI.rawQuery ?: ""
        requests.add("$where?$query")
        val params = query.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val answer = try {
            when (where) {
                "reader.example/androidupdate" -> json(update())
                "reader.example/level" -> json(JsonObject(mapOf("words" to level(params.getValue("words").toInt()))))
                "reader.example/get" -> html(page(params.getValue("words").toInt(), params.getValue("url")))
                "dict.reader.example/dict" -> Answer("text/plain; charset=utf-8", entry(params.getValue("word")).toByteArray())
                "news.example/newsapi" -> Answer("application/rss+xml; charset=utf-8", rss().toByteArray())
                "news.example/hots" -> json(hots())
                "api.example/info" -> info(params.getValue("words").toInt(), params.getValue("url"))
                else -> own(where)
            }
        } catch (e: Exception) {
            Answer("text/plain", e.toString().toByteArray(), 500)
        }
        exchange.responseHeaders.add("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, answer.body.size.toLong())
        exchange.responseBody.write(answer.body)
    }

    private fun json(value: JsonObject) = Answer("application/json; charset=utf-8", value.toJsonString().toByteArray())
    private fun html(page: String) = Answer("text/html; charset=utf-8", page.toByteArray())
    private val notFound = Answer("text/plain", "not found".toByteArray(), 404)

    private fun update(): JsonObject {
        val p = Properties().apply { release.reader().use { load(it) } }
        return JsonObject(mapOf("version" to p.getProperty("version").toLong(), "versionName" to p.getProperty("versionName"),
            "desc" to p.getProperty("desc"), "link" to p.getProperty("link"), "date" to p.getProperty("date")))
    }

    private fun rank(word: String) = ranks[word.lowercase()] ?: Int.MAX_VALUE

    /** Five words from about rank [level] of the list. */
    private fun level(level: Int): String {
        val from = (level - 1).coerceIn(0, words.size - 5)
        return words.subList(from, from + 5).joinToString(",")
    }

    private fun entry(word: String): String {
        val found = dictionary[word.lowercase()] ?: return "$word: not in this dictionary"
        return "${found[0]}  ${found[1]}\n${found[2]}"
    }

    private val wordPattern = Regex("(?<![&#A-Za-z])[A-Za-z]+")

    /** The article's score for a level: the share (0-100) of its words that lie within it. */
    private fun info(level: Int, url: String): Answer {
        val article = articles.find { it.url == url } ?: return notFound
        val tokens = article.paragraphs.flatMap { p -> wordPattern.findAll(p).map { it.value }.toList() }
        val score = tokens.count { rank(it) <= level } * 100 / tokens.size
        return json(JsonObject(mapOf("image" to article.image, "score" to score.toString())))
    }

    /** Article [url] with each word above [level] linked for the app's dictionary popup. */
    private fun page(level: Int, url: String): String {
        val source = URL(url).readText()
        val title = Regex("<title>(.*?)</title>", RegexOption.DOT_MATCHES_ALL).find(source)?.groupValues?.get(1) ?: url
        val glosses = mutableMapOf<String, Any?>()
        val paragraphs = Regex("<p>(.*?)</p>", RegexOption.DOT_MATCHES_ALL).findAll(source).joinToString("\n") { p ->
            val text = p.groupValues[1].replace(Regex("<[^>]*>"), "")
            "<p>" + wordPattern.replace(text) { m ->
                val word = m.value.lowercase()
                if (rank(word) <= level) m.value else {
                    dictionary[word]?.let { glosses[word] = it[1] }
                    "<a href=\"dict://$word\">${m.value}</a>"
                }
            } + "</p>"
        }
        return """<html><head><meta charset="utf-8"><title>$title</title><script>
var rubyObject = ${JsonObject(glosses).toJsonString()};
function addAllRuby(glosses, skip) {
  var links = document.querySelectorAll('a[href^="dict://"]');
  for (var i = 0; i < links.length; i++) {
    var word = links[i].getAttribute('href').substring(7);
    if (glosses[word] && skip.indexOf(word) < 0)
      links[i].innerHTML = '<ruby>' + links[i].textContent + '<rt>' + glosses[word] + '</rt></ruby>';
  }
}
</script></head><body><h1>$title</h1>
$paragraphs
<p><a href="source://$url">Source</a></p></body></html>"""
    }

    private fun rss() = """<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0"><channel><title>news.example</title><link>https://news.example/</link><description>Main news</description>
${articles.joinToString("\n") { "<item><title>${it.title}</title><link>${it.url}</link><pubDate>${it.date}</pubDate></item>" }}
</channel></rss>
"""

    private fun hots() = JsonObject(mapOf("data" to JsonObject(mapOf("article" to JsonArray(articles.map {
        JsonObject(mapOf("url" to it.url, "title" to it.title, "image" to it.image, "createtime" to it.date))
    })))))

    /** The articles themselves and their placeholder images, under news.example. */
    private fun own(where: String): Answer {
        val article = articles.find { it.url == "https://$where" }
        if (article != null) return html("<html><head><meta charset=\"utf-8\"><title>${article.title}</title></head><body><h1>${article.title}</h1>" +
            "<img src=\"${article.image}\">" + article.paragraphs.joinToString("") { "<p>$it</p>" } + "</body></html>")
        val image = articles.find { it.image == "https://$where" } ?: return notFound
        return Answer("image/png", File(data, "images/${image.id}.png").readBytes())
    }
}
