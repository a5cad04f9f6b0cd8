/*
 * Manages two tables: UnknownWords rows, listed newest first, and the DictCache word-to-text
 * cache.
 */
package org.dorravia.ladder_android.model

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WordsDao {
    @Query("SELECT * FROM unknownwords ORDER BY date DESC")
    fun getAll(): List<UnknownWords>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg word: UnknownWords)

    @Delete
    fun delete(word: UnknownWords)

    /**
     * Empties every cached entry but leaves UnknownWords rows untouched.
     */
    @Query("DELETE FROM dictcache")
    fun clearCache()

    /**
     * Null when the word has no cached entry; the match on word is exact.
     */
    @Query("SELECT dict FROM dictcache WHERE word = :word")
    fun getDict(word:String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertToDict(vararg dict: DictCache)

    @Delete
    fun deleteCache(dict: DictCache)
}
