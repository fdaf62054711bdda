/*
 * Room row for the goals table that kotlinx can also serialize; each new instance gets a random
 * UUID id and the current time as updated_at unless values are passed in.
 */
package com.example.childmoney.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Only kotlinx serialization skips sync_state; Room still stores it, and a decoded goal always
 * gets state 1.
 */
@Serializable
@Entity(tableName = "goals")
data class GoalEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val family_id: String? = null,
    val user_id: String = "",
    val name: String = "",
    val target_amount: Double = 0.0,
    val type: Int = 1,
    val status: Int = 0,
    val completed_at: Long = 0,
    val description: String = "",
    val icon: String = "🎯",
    
    // 专业同步字段
    val updated_at: Long = System.currentTimeMillis(),
    @Transient
    val sync_state: Int = 1
)
