/*
 * Lets Room store java.sql.Date values as epoch-millisecond Long columns, passing null through in
 * both directions.
 */
package org.dorravia.ladder_android.model

import androidx.room.TypeConverter
import java.sql.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
