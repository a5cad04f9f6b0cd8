/*
 * Wraps one private SharedPreferences file holding a word level and two text-to-speech flags, with
 * every key name read from string resources. Getters return defaults when a key is unset, and
 * setters write with commit, so the value is stored before the setter returns.
 */
package org.dorravia.ladder_android

import android.content.Context
import android.content.SharedPreferences

class Setting {
    var context: Context
    val sharedPreferences: SharedPreferences

    constructor(context: Context) {
        this.context = context
        sharedPreferences =
            context.getSharedPreferences(context.getString(R.string.preferences_filename), Context.MODE_PRIVATE)
    }

    /**
     * Checking presence rather than value tells an unset level apart from one that equals the
     * default.
     */
    fun wordLevelExist(): Boolean {
        return sharedPreferences.contains(context.getString(R.string.setting_wordlevel))
    }

    fun getWordLevel(): Int {
        // Returns 3000 when no level has been stored.
        return sharedPreferences.getInt(context.getString(R.string.setting_wordlevel), 3000)
    }

    fun setWordLevel(level: Int) {
        val editor = sharedPreferences.edit()
        editor.putInt(context.getString(R.string.setting_wordlevel), level)
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit()
    }

    fun getAutoTTS(): Boolean {
        // Both text-to-speech flags default to true until explicitly set.
        return sharedPreferences.getBoolean(context.getString(R.string.autotts), true)
    }

    fun setAutoTTS(auto: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(context.getString(R.string.autotts), auto)
        editor.commit()
    }

    fun getShowTTSError(): Boolean {
        return sharedPreferences.getBoolean(context.getString(R.string.showttserror), true)
    }

    fun setShowTTSError(show: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(context.getString(R.string.showttserror), show)
        editor.commit()
    }
}
