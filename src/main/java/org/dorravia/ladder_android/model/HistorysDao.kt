/*
 * Queries and writes Historys rows; insert replaces any row that has the same url.
 */
package org.dorravia.ladder_android.model

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HistorysDao {
    @Query("SELECT * FROM historys ORDER BY date DESC Limit 50")
    fun getAll(): List<Historys>

    @Query("SELECT * FROM historys WHERE url IN (:urls)")
    fun loadAllByUrls(urls: List<String>): List<Historys>

    /**
     * Matches link as a substring of title or url; when several rows match, Room returns only the
     * first.
     */
    @Query("SELECT * FROM historys WHERE title Like ('%' || :link || '%') OR url Like ('%' || :link || '%')")
    fun findByLink(link: String): Historys?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg history: Historys)

    @Delete
    fun delete(history: Historys)
}
