/*
 * Read queries over the messages table, keyed by openid and ordered by timestamp. They return a
 * user's messages, a two-way chat thread, the newest timestamp, and rows filtered by their
 * sync_state flag.
 */
package com.example.childmoney.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface MessageDao : BaseDao<MessageEntity> {
    @Query("SELECT * FROM messages ORDER BY timestamp DESC")
    fun getAllMessages(): List<MessageEntity>

    /**
     * Matches the user as either sender or receiver, so both directions come back, newest first.
     */
    @Query("SELECT * FROM messages WHERE sender_openid = :myOpenid OR receiver_openid = :myOpenid ORDER BY timestamp DESC")
    fun getMyMessages(myOpenid: String): List<MessageEntity>

    /**
     * Both directions between the two users, oldest first, unlike the other list queries.
     */
    @Query("SELECT * FROM messages WHERE (sender_openid = :myOpenid AND receiver_openid = :otherOpenid) OR (sender_openid = :otherOpenid AND receiver_openid = :myOpenid) ORDER BY timestamp ASC")
    fun getChatMessages(myOpenid: String, otherOpenid: String): List<MessageEntity>

    /**
     * Covers every user's messages; MAX on an empty table yields NULL, hence the nullable Long.
     */
    @Query("SELECT MAX(timestamp) FROM messages")
    fun getLastUpdatedAt(): Long?

    @Query("SELECT MAX(timestamp) FROM messages WHERE sender_openid = :myOpenid OR receiver_openid = :myOpenid")
    fun getMyLastUpdatedAt(myOpenid: String): Long?
    
    // 获取所有未同步消息 (sync_state = 1)
    @Query("SELECT * FROM messages WHERE sync_state = 1")
    fun getUnsyncedMessages(): List<MessageEntity>

    // 本地已删除、待同步删除的消息 (sync_state = 2)
    @Query("SELECT * FROM messages WHERE sync_state = 2")
    fun getLocallyDeletedMessages(): List<MessageEntity>
}
