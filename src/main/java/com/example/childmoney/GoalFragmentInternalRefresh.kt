/*
 * Stores currentUserId in preferences, then runs the root-based internalRefresh on the main
 * dispatcher.
 */
package com.example.childmoney

import android.content.SharedPreferences
import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GoalFragment.internalRefresh(prefs: SharedPreferences?, root: View) = withContext(Dispatchers.Main) {
        // A null prefs throws here, before any refresh runs.
        prefs!!.edit().putString("current_user_id", currentUserId).apply()
        internalRefresh(root)
    }
