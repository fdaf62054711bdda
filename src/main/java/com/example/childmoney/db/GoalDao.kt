package com.example.childmoney.db

import androidx.room.Dao
import androidx.room.Query

/**
 * status 0 is a goal still being saved for, 1 a redeemed one (completed_at set). Rows with
 * sync_state 2 are deleted locally and wait only for the push, so the lists leave them out.
 */
@Dao
interface GoalDao : BaseDao<GoalEntity> {
    @Query("SELECT * FROM goals WHERE id = :id LIMIT 1")
    fun getGoalById(id: String): GoalEntity?

    // 进行中的心愿，按优先级 (type: 0=高, 1=中, 2=低)
    @Query("SELECT * FROM goals WHERE user_id = :userId AND status = 0 AND sync_state != 2 ORDER BY type ASC, updated_at ASC")
    fun getActiveGoals(userId: String): List<GoalEntity>

    // 已兑现的心愿，最近兑现的在前
    @Query("SELECT * FROM goals WHERE user_id = :userId AND status = 1 AND sync_state != 2 ORDER BY completed_at DESC")
    fun getRedeemedGoals(userId: String): List<GoalEntity>

    // 已兑现的心愿，最早兑现的在前 (按数量清理时从头删除)
    @Query("SELECT * FROM goals WHERE user_id = :userId AND status = 1 AND sync_state != 2 ORDER BY completed_at ASC")
    fun getOldestRedeemedGoals(userId: String): List<GoalEntity>

    // 物理删除兑现时间早于 expiredTime 的已兑现心愿
    @Query("DELETE FROM goals WHERE user_id = :userId AND status = 1 AND completed_at < :expiredTime")
    fun deleteExpiredGoals(userId: String, expiredTime: Long)

    @Query("SELECT * FROM goals WHERE family_id = :familyId")
    fun getGoalsByFamily(familyId: String): List<GoalEntity>

    /**
     * Null when the family has no goals yet.
     */
    @Query("SELECT MAX(updated_at) FROM goals WHERE family_id = :familyId AND sync_state = 0")
    fun getLastUpdatedAt(familyId: String): Long?

    // 新增或修改、等待推送的心愿 (sync_state = 1)
    @Query("SELECT * FROM goals WHERE sync_state = 1")
    fun getUnsyncedGoals(): List<GoalEntity>

    // 本地已删除、等待推送删除的心愿 (sync_state = 2)
    @Query("SELECT * FROM goals WHERE sync_state = 2")
    fun getLocallyDeletedGoals(): List<GoalEntity>
}
