/*
 * Stores one money transaction as a Room row that kotlinx.serialization can also encode and
 * decode.
 */
package com.example.childmoney.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Because sync_state is transient, every decoded instance gets its default of 1; id defaults to a
 * random UUID, and timestamp and updated_at default to the time of creation.
 */
@Serializable
@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val family_id: String? = null,
    val user_id: String = "", // 关联到 UserEntity.id
    val type: Int = 0,
    val amount: Double = 0.0,
    val timestamp: Long = System.currentTimeMillis(),
    val tag: String = "",
    val note: String = "",
    val updated_at: Long = System.currentTimeMillis(),
    @kotlinx.serialization.Transient
    val sync_state: Int = 1 // local only, not serialized
)
