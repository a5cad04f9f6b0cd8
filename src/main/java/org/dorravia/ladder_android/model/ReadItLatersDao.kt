/*
 * Queries and writes ReadItLaters rows; unlike the history and news listings, getAll here has no
 * row limit.
 */
package org.dorravia.ladder_android.model

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ReadItLatersDao {
    @Query("SELECT * FROM readitlaters ORDER BY date DESC")
    fun getAll(): List<ReadItLaters>

    @Query("SELECT * FROM readitlaters WHERE url IN (:urls)")
    fun loadAllByUrls(urls: List<String>): List<ReadItLaters>

    /**
     * Returns the first matching row only.
     */
    @Query("SELECT * FROM readitlaters WHERE title Like ('%' || :link || '%') OR url Like ('%' || :link || '%')")
    fun findByLink(link: String): ReadItLaters?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg readitlater: ReadItLaters)

    @Delete
    fun delete(readitlater: ReadItLaters)

    /**
     * Exact url match, unlike findByLink's substring match; when no row matches, the table is left
     * unchanged.
     */
    @Query("DELETE FROM readitlaters WHERE url = (:link)")
    fun deleteByUrl(link: String)
}
