package org.dorravia.ladder_android

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import coil.util.CoilContentProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import org.dorravia.ladder_android.model.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper, while the app's background coroutines work, until [condition] holds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within 15 s" }
        Thread.sleep(20)
    }
}

/** The app's own database, used off the main thread as Room requires. */
fun <T> db(block: (AppDatabase) -> T): T {
    var result: Result<T>? = null
    thread { result = runCatching { block(AppDatabase.getInstance(app)!!) } }.join()
    return result!!.getOrThrow()
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** Android creates the manifest's providers when the app starts; Robolectric leaves it to the test. */
    @Before fun installProviders() {
        Robolectric.setupContentProvider(CoilContentProvider::class.java, "org.dorravia.ladder_android.coil")
    }

    /** Android ends the app on an exception that nothing catches, on any thread; here it fails the test. */
    private val crashes = ConcurrentLinkedQueue<Throwable>()
    @Before fun recordCrashes() = Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    @After fun noCrashes() = assertEquals(emptyList<Throwable>(), crashes.toList())

    /** Each test gets a fresh application; the cached database of the previous one is dropped. */
    @After fun dropDatabase() = AppDatabase.destroyInstance()
}

fun launchMain(level: Int = 3000): MainActivity {
    Setting(app).setWordLevel(level)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun MainActivity.openTab(id: Int) {
    findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
    waitUntil { findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId == id }
}

/** Starts the activity that [from] asked for, with the intent it sent, as Android would. */
fun <T : Activity> startNext(from: Activity, cls: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(cls.name, intent.component!!.className)
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** The list's row views, from the top, once [count] rows are bound (cards that collapse may scroll it). */
fun rows(list: RecyclerView, count: Int): List<View> {
    waitUntil { list.adapter?.itemCount == count }
    list.scrollToPosition(0)
    waitUntil { list.findViewHolderForAdapterPosition(0) != null }
    return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { list.getChildAdapterPosition(it) }
}
