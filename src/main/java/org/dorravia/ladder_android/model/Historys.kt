/*
 * Row of title, image and Long date, keyed by url so each url appears at most once.
 */
package org.dorravia.ladder_android.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(indices = arrayOf(Index(value = ["url"], unique = true)))
data class Historys(@PrimaryKey val url: String,
                    val title: String,
                    val image: String,
                    val date: Long
)
