/*
 * Turns a realtime channel's Postgres change callbacks into a producer stream. A sender forwards
 * each action, and the registration is removed once the producer closes.
 */
package com.example.childmoney.sync

import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.PostgresJoinConfig
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

suspend fun ProducerScope<PostgresAction>.awaitPostgresChanges(
    channel: RealtimeChannel,
    config: PostgresJoinConfig
) {
    val sender = PostgresChangeSender(this)
    val callbackId = channel.callbackManager.addPostgresCallback(config, sender)
    // awaitClose suspends until the producer channel is closed or cancelled, and only then runs
    // the cleanup.
    awaitClose(PostgresChangeCleanup(channel, callbackId, config))
}
