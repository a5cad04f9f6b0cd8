/*
 * Access to Hots rows; getAll yields up to ten rows with the lowest index, ascending. An insert
 * whose url already exists under another index deletes that older row, since REPLACE clears any
 * unique conflict.
 */
package org.dorravia.ladder_android.model

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HotsDao {
    @Query("SELECT * FROM Hots ORDER BY `index` ASC LIMIT 10")
    fun getAll(): List<News>

    @Query("SELECT * FROM Hots WHERE url IN (:urls)")
    fun loadAllByUrls(urls: List<String>): List<News>

    @Query("SELECT * FROM Hots WHERE title Like ('%' || :link || '%') OR url Like ('%' || :link || '%')")
    fun findByLink(link: String): News?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg hot: Hots)

    @Delete
    fun delete(hot: Hots)
}
