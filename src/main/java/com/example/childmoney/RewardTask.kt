package com.example.childmoney

/**
 * With a default on every field, this can be built with no arguments.
 */
data class RewardTask(
    val id: String = "",               // 任务 ID
    val userId: String = "",           // 所属用户 ID
    val name: String = "",             // 任务名称
    val reward: Double = 0.0,          // 奖励金额
    val deadline: Long = 0L,           // 截止日期时间戳
    val status: Int = 0,               // 状态
    val completedAt: Long = 0L         // 完成时间戳 (已确认任务的 updated_at)
)
