/*
 * Stores privacy-policy acceptance in private preferences; unset reads false, and writes go out
 * asynchronously through apply.
 */
package com.ixbenix.newsapplication.helper

import android.content.Context

class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    var privacy_policy: Boolean
        get() = prefs.getBoolean("privacy_policy", false)
        set(value) = prefs.edit().putBoolean("privacy_policy", value).apply()
}
