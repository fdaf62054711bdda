/*
 * Public suspend entry point that hands realtime actions to handleRealtimeAction.
 */
package com.example.childmoney.sync

import io.github.jan.supabase.realtime.PostgresAction

suspend fun SupabaseManager.onRealtimeAction(tableName: String, action: PostgresAction) = handleRealtimeAction(tableName, action)
