/*
 * Checks that opening the app's database over a file in an older schema upgrades it to version 4
 * without losing data. upgrade writes the version-2 tables and rows with plain SQLite, sets the
 * file's version and closes it, and the first db call then lets the app's Room database open and
 * migrate the file. Each test adds its own extra statements to tell the version-2 and version-3
 * paths apart.
 */
package org.dorravia.ladder_android.model

import android.database.sqlite.SQLiteDatabase
import org.dorravia.ladder_android.AppTest
import org.dorravia.ladder_android.app
import org.dorravia.ladder_android.db
import org.junit.Assert.assertEquals
import org.junit.Test

class DatabaseMigrationTest : AppTest() {
    /** The tables an older release left, as version 2 (its Hots had no unique url index yet). */
    private val version2 = listOf(
        "CREATE TABLE `Historys` (`url` TEXT NOT NULL, `title` TEXT NOT NULL, `image` TEXT NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`url`))",
        "CREATE UNIQUE INDEX `index_Historys_url` ON `Historys` (`url`)",
        "CREATE TABLE `News` (`url` TEXT NOT NULL, `title` TEXT NOT NULL, `image` TEXT NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`url`))",
        "CREATE UNIQUE INDEX `index_News_url` ON `News` (`url`)",
        "CREATE TABLE `ReadItLaters` (`url` TEXT NOT NULL, `title` TEXT NOT NULL, `image` TEXT NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`url`))",
        "CREATE UNIQUE INDEX `index_ReadItLaters_url` ON `ReadItLaters` (`url`)",
        "CREATE TABLE `UnknownWords` (`word` TEXT NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`word`))",
        "CREATE TABLE `Hots` (`index` INTEGER NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `image` TEXT NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`index`))",
        "CREATE TABLE `DictCache` (`word` TEXT NOT NULL, `dict` TEXT NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`word`))",
        "CREATE UNIQUE INDEX `index_DictCache_word` ON `DictCache` (`word`)",
        "CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)",
        "INSERT INTO room_master_table VALUES (42, 'an older schema')",
        "INSERT INTO News VALUES ('https://news.example/n', 'kept', '', 1)",
        "INSERT INTO Hots VALUES (0, 'https://news.example/h', 'hot', '', 1)")

    private fun upgrade(from: Int, extra: List<String>) {
        // This is the file the app's database opens; its parent directory may not exist yet in a
        // fresh application.
        val file = app.getDatabasePath("ladder").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            (version2 + extra).forEach { execSQL(it) }
            // Sets SQLite's user_version, which Room reads as the schema version to migrate from.
            version = from
            close()
        }
        // Scores is not among the old tables, so a successful insert proves that the migration
        // created it.
        db { it.infoDao().insertScore(Scores(3000, "https://news.example/n", 80)) }
        // The migrated file reports version 4 whichever version it started from.
        assertEquals(4, db { it.openHelper.readableDatabase.version })
        assertEquals(80, db { it.infoDao().getScore("https://news.example/n", 3000) })
        assertEquals(listOf("kept"), db { it.newsDao().getAll().map { n -> n.title } })
    }

    @Test
    fun version2ClearsDuplicateHotsAndUpgrades() {
        // The extra row duplicates the hot url; after the migration from version 2 no Hots rows
        // remain.
        upgrade(2, listOf("INSERT INTO Hots VALUES (1, 'https://news.example/h', 'hot again', '', 2)"))
        assertEquals(0, db { it.hotsDao().getAll().size })
    }

    @Test
    fun version3KeepsHotsAndUpgrades() {
        // Version 3 already carries the unique url index, so its single Hots row survives the
        // upgrade.
        upgrade(3, listOf("CREATE UNIQUE INDEX index_Hots_url ON hots (url)"))
        assertEquals(listOf("hot"), db { it.hotsDao().getAll().map { h -> h.title } })
    }
}
