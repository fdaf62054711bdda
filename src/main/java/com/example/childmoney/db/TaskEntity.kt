/*
 * Defines a task row for the Room "tasks" table that can also be serialized; sync_state is kept in
 * the database but left out of serialized output.
 */
package com.example.childmoney.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Each new instance gets a random UUID key and the current time in milliseconds unless these are
 * given.
 */
@Serializable
@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val family_id: String? = null,
    val user_id: String = "",
    val name: String = "",
    val reward: Double = 0.0,
    val deadline: Long = 0L,
    val status: Int = 0,
    val updated_at: Long = System.currentTimeMillis(),
    @Transient @ColumnInfo(name = "sync_state") val sync_state: Int = 1
)
