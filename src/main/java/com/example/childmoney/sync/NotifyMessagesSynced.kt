/*
 * Tells the update listener, if set, that messages arrived from remote sync.
 */
package com.example.childmoney.sync

internal fun SupabaseManager.notifyMessagesSynced() {
    updateListener?.onDataUpdated("messages", "remote_sync")
}
