package org.dorravia.ladder_android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (surefire's default patterns skip it): does the host's part under
 * Robolectric. It starts the backend stand-in, launches MainActivity as a reader with a stored
 * word level, waits for the Home list from the stand-in's feed, prints the texts on the screen
 * and writes target/screenshot.png. Run: mvn -B clean test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val backend = Backend().start()
        try {
            val main = launchMain()
            val list = main.findViewById<RecyclerView>(R.id.recyclerView)
            waitUntil {
                list.adapter?.itemCount == backend.articles.size && list.childCount == backend.articles.size &&
                    (0 until list.childCount).all { list.getChildAt(it).findViewById<AppCompatImageView>(R.id.newsImageView).drawable is BitmapDrawable }
            }
            val screen = main.window.decorView
            texts(screen).forEach { println("screen: $it") }
            val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(picture))
            File("target/screenshot.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/screenshot.png")
        } finally {
            backend.stop()
        }
    }
}
