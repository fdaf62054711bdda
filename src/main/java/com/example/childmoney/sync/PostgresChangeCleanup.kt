/*
 * Undoes one Postgres change subscription on a realtime channel when it is run as a close handler.
 */
package com.example.childmoney.sync

import io.github.jan.supabase.realtime.PostgresJoinConfig
import io.github.jan.supabase.realtime.RealtimeChannel

internal class PostgresChangeCleanup(
    private val channel: RealtimeChannel,
    private val callbackId: Long,
    private val config: PostgresJoinConfig
) : () -> Unit {
    /**
     * Removes the registered callback by its id first, then removes the join config from the
     * channel.
     */
    override fun invoke() {
        channel.callbackManager.removeCallbackById(callbackId)
        with(channel) { removePostgresChange(config) }
    }
}
