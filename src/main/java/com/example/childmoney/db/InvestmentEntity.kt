/*
 * Maps one row of the Room table investments and lets kotlinx serialization encode it; a new
 * instance gets a random UUID id and the current time.
 */
package com.example.childmoney.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@Entity(tableName = "investments")
data class InvestmentEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val family_id: String? = null,
    val user_id: String = "",
    val product_id: String = "",
    val amount: Double = 0.0,
    val start_time: Long = 0,
    val end_time: Long = 0,
    val status: Int = 0,
    val updated_at: Long = System.currentTimeMillis(),
    // Local sync bookkeeping only; never serialized
    @Transient val sync_state: Int = 1
)
