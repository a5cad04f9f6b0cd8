package org.dorravia.ladder_android.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * index is the key and sets display order. url is unique too, so inserting a known url under a new
 * index removes the old row.
 */
@Entity(indices = arrayOf(Index(value = ["url"], unique = true)))
data class Hots(
    @PrimaryKey(autoGenerate = false) val index: Int,
    val url: String,
    val title: String,
    val image: String,
    val date: Long
)
