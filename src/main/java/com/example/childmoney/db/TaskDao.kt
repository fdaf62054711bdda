/*
 * Room queries on the tasks table serve two callers: one user's task screens, and the sync pass.
 * The sync pass picks rows by sync_state and reads the newest synced updated_at for each family.
 */
package com.example.childmoney.db

import androidx.room.Dao
import androidx.room.Query

/**
 * status 0 active, 1 done and waiting for a parent, 2 confirmed (DatabaseHelper's TASK_STATUS_*).
 * Rows with sync_state 2 are deleted locally and wait only for the push, so the lists leave them out.
 */
@Dao
interface TaskDao : BaseDao<TaskEntity> {
    /**
     * Takes any cutoff in epoch milliseconds, e.g. now minus seven days. Unlike the list queries,
     * it does not filter on sync_state.
     */
    @Query("DELETE FROM tasks WHERE user_id = :userId AND status = 2 AND updated_at < :expiredTime")
    fun deleteExpiredTasks(userId: String, expiredTime: Long)

    /**
     * Active and done-awaiting-parent tasks share one list, with the earliest deadline first.
     */
    @Query("SELECT * FROM tasks WHERE user_id = :userId AND status IN (0, 1) AND sync_state != 2 ORDER BY deadline ASC")
    fun getActiveTasks(userId: String): List<TaskEntity>

    @Query("SELECT COUNT(*) FROM tasks WHERE user_id = :userId AND status = 1 AND sync_state != 2")
    fun getFinishedTaskCount(userId: String): Int

    /**
     * Newest first for display; getOldestHistoryTasks returns the same rows oldest first.
     */
    @Query("SELECT * FROM tasks WHERE user_id = :userId AND status = 2 AND sync_state != 2 ORDER BY updated_at DESC")
    fun getHistoryTasks(userId: String): List<TaskEntity>

    @Query("SELECT * FROM tasks WHERE user_id = :userId AND status = 2 AND sync_state != 2 ORDER BY updated_at ASC")
    fun getOldestHistoryTasks(userId: String): List<TaskEntity>

    /**
     * Has no sync_state filter, so rows deleted locally are still found by id.
     */
    @Query("SELECT * FROM tasks WHERE id = :id LIMIT 1")
    fun getTaskById(id: String): TaskEntity?

    // 获取所有尚未同步的任务
    @Query("SELECT * FROM tasks WHERE sync_state = 1")
    fun getUnsyncedTasks(): List<TaskEntity>

    // 获取所有本地标记为删除并等待同步的任务
    @Query("SELECT * FROM tasks WHERE sync_state = 2")
    fun getLocallyDeletedTasks(): List<TaskEntity>

    /**
     * Only rows with sync_state 0 count, so unpushed edits never raise this mark. MAX over no rows
     * gives null.
     */
    @Query("SELECT MAX(updated_at) FROM tasks WHERE family_id = :familyId AND sync_state = 0")
    fun getLastUpdatedAt(familyId: String): Long?

    @Query("SELECT * FROM tasks WHERE family_id = :familyId")
    fun getTasksByFamily(familyId: String): List<TaskEntity>
}
