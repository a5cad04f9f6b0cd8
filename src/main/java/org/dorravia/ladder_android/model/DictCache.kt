/*
 * One cached dictionary entry per word, keyed by word, with a Long date.
 */
package org.dorravia.ladder_android.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(indices = arrayOf(Index(value = ["word"], unique = true)))
data class DictCache(@PrimaryKey val word: String,
                        val dict: String, val date: Long
)
