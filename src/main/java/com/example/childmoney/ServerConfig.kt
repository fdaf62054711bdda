package com.example.childmoney

import android.content.Context
import java.net.URI

/**
 * The one server setting: a base address such as "http://127.0.0.1:54321", kept in its own prefs
 * file so that logout (which clears "ChildMoneyPrefs") leaves it alone. Unset, every server URL is
 * used as given; set, each URL keeps its path and goes to the base address instead.
 */
object ServerConfig {
    const val PREFS_NAME = "ChildMoneyServer"
    const val KEY_BASE_URL = "base_url"

    fun url(context: Context, defaultUrl: String): String {
        val base = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_BASE_URL, null)?.trimEnd('/')
        if (base.isNullOrEmpty()) return defaultUrl
        return base + (URI(defaultUrl).rawPath ?: "")
    }
}
