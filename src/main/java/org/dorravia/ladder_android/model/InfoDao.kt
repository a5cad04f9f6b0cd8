/*
 * Per-url storage for a photo string, and for scores keyed by url and wordLevel together; both
 * inserts overwrite an existing row with the same key.
 */
package org.dorravia.ladder_android.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface InfoDao {
    /**
     * Null when no photo is stored for url.
     */
    @Query("SELECT photo FROM Photos WHERE url = :url LIMIT 1")
    fun getPhoto(url: String): String?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPhoto(vararg photo: Photos)

    @Query("SELECT score FROM Scores WHERE url = :url AND wordLevel = :wordLevel LIMIT 1")
    fun getScore(url: String, wordLevel:Int): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertScore(vararg score: Scores)
}
