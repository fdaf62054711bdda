package com.example.childmoney

import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 扩展函数：计算某个用户在某一自然月内的支出总额。
 * 参数：
 * - year：公历年份（如 2025）。
 * - month：从 0 开始的月份（0=1月，11=12月）。
 * - userId：用户 ID，传入需要可被 toString()。
 * 实现：
 * - 先把月初设为当天 00:00:00.000，再加 1 个月得到下个月初；
 * - 将用户 ID 与起止时间传给 DAO 的 getMonthlyExpense(userId, startTime, endTime)；
 * - DAO 为普通查询（非 suspend），这里通过 Dispatchers.IO 切到后台线程执行。
 * 返回：月内支出总额；若无记录，返回 0.0。
 */
suspend fun DatabaseHelper.computeMonthlyExpense(year: Int, month: Int, userId: Any): Double = withContext(Dispatchers.IO) {
    val calendar = Calendar.getInstance()
    // Calendar is lenient by default and uses the default time zone, so month 12 of 2024 becomes
    // January 2025.
    calendar.set(year, month, 1, 0, 0, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    val start = calendar.timeInMillis
    // 将日期加一个月，得到下个月初作为结束时间
    calendar.add(Calendar.MONTH, 1)
    // add() carries across the year, so a December 2024 start gives an end of 1 January 2025 00:00
    // local time.
    val end = calendar.timeInMillis
    // 转为字符串后查询
    db.transactionDao().getMonthlyExpense(userId.toString(), start, end) ?: 0.0
}
