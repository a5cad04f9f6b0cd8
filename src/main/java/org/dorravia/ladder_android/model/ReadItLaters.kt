/*
 * Title, image and Long date stored under url, the primary key, one row per url.
 */
package org.dorravia.ladder_android.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(indices = arrayOf(Index(value = ["url"], unique = true)))
data class ReadItLaters(@PrimaryKey val url: String, val title: String, val image: String, val date: Long)
