/*
 * One photo string and title per url, the sole key.
 */
package org.dorravia.ladder_android.model

import androidx.room.Entity

@Entity(primaryKeys = arrayOf("url"))
data class Photos(
    val url: String,
    val photo: String,
    val title: String
)
