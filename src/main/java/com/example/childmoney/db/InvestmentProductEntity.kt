/*
 * Room table row for an investment product that kotlinx can also serialize. The sync_state value
 * lives only in the local database: serialization skips it, and it falls back to 1 when absent.
 */
package com.example.childmoney.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Unless given, each new row gets a random UUID id and updated_at set to the current epoch
 * milliseconds.
 */
@Entity(tableName = "investment_products")
@Serializable
data class InvestmentProductEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val family_id: String? = null,
    val user_id: String = "",
    val name: String = "",
    val duration: Int = 0,
    val unit: Int = 0,
    val rate: Double = 0.0,
    val updated_at: Long = System.currentTimeMillis(),
    @ColumnInfo(defaultValue = "1")
    @Transient
    val sync_state: Int = 1
)
