package com.example.childmoney.db

interface TaskDao : BaseDao<TaskEntity> {
    fun deleteExpiredTasks(userId: String, expiredTime: Long)

    fun getActiveTasks(userId: String): List<TaskEntity>

    fun getFinishedTaskCount(userId: String): Int

    fun getHistoryTasks(userId: String): List<TaskEntity>

    fun getOldestHistoryTasks(userId: String): List<TaskEntity>

    fun getTaskById(id: String): TaskEntity?

    // 获取所有尚未同步的任务
    fun getUnsyncedTasks(): List<TaskEntity>

    // 获取所有本地标记为删除并等待同步的任务
    fun getLocallyDeletedTasks(): List<TaskEntity>

    /**
     * The result is nullable, so callers must handle a family that has no timestamp to compare
     * against.
     */
    fun getLastUpdatedAt(familyId: String): Long?

    fun getTasksByFamily(familyId: String): List<TaskEntity>
}
