/*
 * Room database over eight entity tables at schema version 4, exposing them through the DAO
 * getters. getInstance lazily builds one shared instance, stored in a companion field until
 * destroyInstance clears it. An upgrade from version 2 runs MIGRATION_2_3 and then MIGRATION_3_4,
 * in that order.
 */
package org.dorravia.ladder_android.model

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = arrayOf(Historys::class, News::class, ReadItLaters::class, UnknownWords::class,Hots::class,
                    DictCache::class, Photos::class, Scores::class), version = 4)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun historysDao(): HistorysDao
    abstract fun newsDao(): NewsDao
    abstract fun readitlatersDao(): ReadItLatersDao
    abstract fun wordsDao(): WordsDao
    abstract fun hotsDao(): HotsDao
    abstract fun infoDao(): InfoDao

    companion object {
        /**
         * Cached database: null until the first getInstance call, and null again after
         * destroyInstance.
         */
        private var INSTANCE: AppDatabase? = null

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rows are wiped first so that building the unique index below cannot fail on hots
                // rows that share a url.
                database.execSQL("DELETE FROM hots");
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_Hots_url ON hots (url)\n");
            }
        }
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // These table shapes must match the Scores and Photos entities exactly, or Room's
                // schema check rejects the upgraded database.
                database.execSQL("CREATE TABLE IF NOT EXISTS `Scores` (`wordLevel` INTEGER NOT NULL, `url` TEXT NOT NULL, `score` INTEGER NOT NULL, PRIMARY KEY(`url`, `wordLevel`))");
                database.execSQL("CREATE TABLE IF NOT EXISTS `Photos` (`url` TEXT NOT NULL, `photo` TEXT NOT NULL, `title` TEXT NOT NULL, PRIMARY KEY(`url`))");
            }
        }

        fun getInstance(context: Context): AppDatabase? {
            if (INSTANCE == null) {
                synchronized(AppDatabase::class) {
                    INSTANCE = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "ladder")
                        .addMigrations(MIGRATION_2_3)
                        .addMigrations(MIGRATION_3_4)
                        .build()
                }
            }
            return INSTANCE
        }

        fun destroyInstance() {
            INSTANCE = null
        }
    }
}
