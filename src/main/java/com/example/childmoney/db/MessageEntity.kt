package com.example.childmoney.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * 留言记录实体
 */
@Serializable
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),

    val sender_openid: String = "",      // 发送者 OpenID

    val receiver_openid: String = "",    // 接收者 OpenID

    val content: String = "",            // 留言内容

    val timestamp: Long = System.currentTimeMillis(),

    val updated_at: Long = System.currentTimeMillis(),

    // 不参与序列化，反序列化后恢复为默认值
    @Transient
    val sync_state: Int = 1
)
