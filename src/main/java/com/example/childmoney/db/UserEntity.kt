/*
 * Defines one row of the Room "users" table, which the same class also encodes and decodes with
 * kotlinx.serialization.
 */
package com.example.childmoney.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Defaults are evaluated per instance, so two default-built users get different random ids. A
 * decoded user always has sync_state 1, because transient fields take their default.
 */
@Serializable
@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(), // UUID 作为主键
    val openid: String? = null,
    val family_id: String? = null,
    val name: String = "",
    val gender: Int = 0,
    val age: Int = 0, // 用户年龄
    val regular_amount: Double = 0.0,
    val regular_frequency: Int = 0,
    val role: String = "child", // 默认为 child (小孩)
    val invitation_code: String? = null, // 邀请码
    val updated_at: Long = System.currentTimeMillis(), // 变更时间 (Epoch Time, 毫秒)
    @Transient val sync_state: Int = 1, // 本地同步状态，不参与序列化
    val eco_mode_enabled: Int = 0 // 环保模式 (1 = 开启)，GoalFragment 读取
)
