/*
 * Passes each Postgres action into the producer without suspending; the result of trySend is not
 * checked.
 */
package com.example.childmoney.sync

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.channels.ProducerScope

internal class PostgresChangeSender(private val producer: ProducerScope<PostgresAction>) : (PostgresAction) -> Unit {
    override fun invoke(action: PostgresAction) {
        producer.trySend(action)
    }
}
