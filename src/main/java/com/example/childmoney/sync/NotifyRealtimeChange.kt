package com.example.childmoney.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SupabaseManager.notifyRealtimeChange(tableName: String) {
    // Общий хук:
    // UI может подписаться на событие и обновиться
    withContext(Dispatchers.Main) {
        // Runs on the Main dispatcher so the listener can update UI; with no listener, nothing
        // happens.
        updateListener?.onDataUpdated(tableName, "remote_change")
    }
}
