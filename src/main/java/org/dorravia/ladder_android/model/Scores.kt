/*
 * Score keyed by url and wordLevel together, one per pair.
 */
package org.dorravia.ladder_android.model

import androidx.room.Entity

@Entity(primaryKeys = arrayOf("url", "wordLevel"))
data class Scores(
    val wordLevel: Int,
    val url: String,
    val score: Int
)
