// Stand-in, part of the premium helper: reads its stored values.
package com.zipoapps.premiumhelper.preferences

import android.content.SharedPreferences

object Preferences {
    fun getString(preferences: SharedPreferences, key: String, default: String): String =
        preferences.getString(key, default) ?: default
}
