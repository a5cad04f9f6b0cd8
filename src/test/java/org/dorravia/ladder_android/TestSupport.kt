package org.dorravia.ladder_android

import android.os.Looper
import java.time.Duration
import org.dorravia.ladder_android.model.AppDatabase
import org.robolectric.Shadows.shadowOf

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

/** Each test gets a fresh application; the cached database of the previous one is dropped. */
fun closeDatabase() {
    AppDatabase.destroyInstance()
}
