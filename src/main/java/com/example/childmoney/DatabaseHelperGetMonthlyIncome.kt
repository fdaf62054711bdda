/*
 * Sums one user's income for a calendar month by building a start-to-next-month time range with
 * Calendar and querying the transaction DAO on the IO dispatcher.
 */
package com.example.childmoney

import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 扩展函数：计算某个用户在某一自然月内的收入总额。
 * 参数：
 * - year：公历年份（如 2025）。
 * - month：从 0 开始的月份（0=1月，11=12月）。
 * - userId：用户 ID，传入需要可被 toString()。
 * 实现：与月支出一致，时间使用 00:00:00.000 的自然月边界；以 Dispatchers.IO 切到后台线程。
 * 返回：月内收入总额；若无记录，返回 0.0。
 */
suspend fun DatabaseHelper.computeMonthlyIncome(year: Int, month: Int, userId: Any): Double = withContext(Dispatchers.IO) {
    val calendar = Calendar.getInstance()
    calendar.set(year, month, 1, 0, 0, 0)
    // set() keeps the current millisecond from getInstance(), so it is cleared here so that start
    // is exactly midnight.
    calendar.set(Calendar.MILLISECOND, 0)
    val start = calendar.timeInMillis
    // Month 11 rolls over to month 0 of the following year.
    calendar.add(Calendar.MONTH, 1)
    val end = calendar.timeInMillis
    db.transactionDao().getMonthlyIncome(userId.toString(), start, end) ?: 0.0
}
