/*
 * Queries and writes News rows; insert replaces a row that has the same url.
 */
package org.dorravia.ladder_android.model

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NewsDao {
    @Query("SELECT * FROM news ORDER BY date DESC LIMIT 50")
    fun getAll(): List<News>

    /**
     * Only urls present in the table come back, newest first; a url missing from the table is
     * simply absent.
     */
    @Query("SELECT * FROM news WHERE url IN (:urls) ORDER BY date DESC")
    fun loadAllByUrls(urls: List<String>): List<News>

    /**
     * LIKE treats % and _ inside link as wildcards.
     */
    @Query("SELECT * FROM news WHERE title Like ('%' || :link || '%') OR url Like ('%' || :link || '%')")
    fun findByLink(link: String): News?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg news: News)

    @Delete
    fun delete(news: News)
}
