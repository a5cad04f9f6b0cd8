/*
 * Word with a Long date; the word is the key.
 */
package org.dorravia.ladder_android.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class UnknownWords(@PrimaryKey val word: String,
                        val date: Long
)
