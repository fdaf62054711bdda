package com.example.childmoney.db

import androidx.room.Dao
import androidx.room.Query

/**
 * sync_state 1 marks unsynced rows and 2 marks local deletions awaiting sync; rows in step (0)
 * appear in neither list, and getAllUsers leaves out the deleted ones. getLastUpdatedAt returns
 * null when the family has no users.
 */
@Dao
interface UserDao : BaseDao<UserEntity> {

    // 查询全本地的用户
    @Query("SELECT * FROM users WHERE sync_state != 2")
    fun getAllUsers(): List<UserEntity>

    // 按 openid 查找单个账号
    @Query("SELECT * FROM users WHERE openid = :openid LIMIT 1")
    fun getUserByOpenid(openid: String): UserEntity?

    // 该家庭用户中最新的变动时间戳
    @Query("SELECT MAX(updated_at) FROM users WHERE family_id = :familyId")
    fun getLastUpdatedAt(familyId: String): Long?

    // 尚未同步的用户
    @Query("SELECT * FROM users WHERE sync_state = 1")
    fun getUnsyncedUsers(): List<UserEntity>

    // 本地已删除、待同步删除的用户
    @Query("SELECT * FROM users WHERE sync_state = 2")
    fun getLocallyDeletedUsers(): List<UserEntity>

    // 按家庭查询用户
    @Query("SELECT * FROM users WHERE family_id = :familyId")
    fun getUsersByFamily(familyId: String): List<UserEntity>

    // 查询指定用户
    @Query("SELECT * FROM users WHERE id = :userId LIMIT 1")
    fun getUserById(userId: String): UserEntity?
}
