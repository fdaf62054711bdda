/*
 * Reports a failed table sync and its exception message to the update listener, if set.
 */
package com.example.childmoney.sync

internal fun SupabaseManager.notifySyncFailure(tableName: String, e: Exception) {
    updateListener?.onError("同步表 $tableName 失败: ${e.message}")
}
