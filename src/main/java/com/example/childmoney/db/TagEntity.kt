/*
 * Room row for a tag that also serializes with kotlinx. Every field has a default, so a bare
 * constructor call gets a fresh random UUID id and the current time.
 */
package com.example.childmoney.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@Entity(tableName = "tags")
data class TagEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val family_id: String? = null,
    val type: Int = 0,
    val name: String = "",
    val icon: String = "",
    val color: String = "#000000",
    val updated_at: Long = System.currentTimeMillis(),
    // Local sync bookkeeping, not part of the serialized form
    @Transient
    val sync_state: Int = 1
)
