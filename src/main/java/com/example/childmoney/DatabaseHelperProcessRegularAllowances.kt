/*
 * Credits a child's recurring allowance at most once per period. Under the shared mutex it loads
 * the user, checks the role and a positive amount, then compares the newest regular transaction
 * with the current time by regular_frequency. Only when the period has passed does it insert a
 * TYPE_REGULAR transaction and call triggerSync for the family. With no earlier regular
 * transaction, the first allowance is paid at once. Each call inserts at most one record, so
 * skipped periods are not back-filled.
 */
package com.example.childmoney

import com.example.childmoney.db.TransactionEntity
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 说明：根据“基础生活费金额 + 周期（每天/每周/每月）+ 上次发放时间”，
 * 自动为孩子补发到期的生活费交易记录，并触发同步。
 * 幂等性：通过比较最近一次定期发放的时间与当前周期边界来避免重复发放。
 * 线程：使用 DatabaseHelper.processingMutex 保证跨协程的串行执行，避免并发插入重复记录。
 */
suspend fun DatabaseHelper.applyRegularAllowances(userId: Any): Unit = withContext(Dispatchers.IO) {
    // 获取处理锁，保证同一时间只有一个协程执行发放逻辑，防止重复发放
    DatabaseHelper.processingMutex.withLock {
        // 转为字符串后查询
        val targetUserId = userId.toString()
        // 1. 获取用户信息（孩子）——若不存在则直接返回
        val user = db.userDao().getUserById(targetUserId) ?: return@withContext
        // 2. 仅针对role为"child"的孩子发放；其他角色不参与定期生活费
        if (user.role != "child") return@withContext
        // 3. 金额为0视为未开启定期生活费，直接返回
        if (user.regular_amount <= 0) return@withContext
        
        // 4. 获取最近一次定期发放记录（用于计算是否到期）
        val lastTransaction = db.transactionDao().getLastRegularTransaction(targetUserId)
        // now is read once, so the due check and the inserted timestamp agree; that timestamp
        // becomes lastTime for the next call.
        val now = System.currentTimeMillis()
        
        // 5. 根据周期与最近发放时间判断“是否到期”
        if (lastTransaction != null) {
            val lastTime = lastTransaction.timestamp
            val lastCal = Calendar.getInstance().apply { timeInMillis = lastTime }
            val nowCal = Calendar.getInstance().apply { timeInMillis = now }
            
            when (user.regular_frequency) {
                // 每天发放：只要“跨日”（年、日）就允许再次发放
                0 -> { 
                    // Daily pays only if now is in a later year, or the same year with a later
                    // day-of-year; e.g. last payment on day 40 and now on day 40 pays nothing.
                    if (nowCal.get(Calendar.YEAR) <= lastCal.get(Calendar.YEAR)) {
                        if (nowCal.get(Calendar.YEAR) == lastCal.get(Calendar.YEAR)) {
                            if (nowCal.get(Calendar.DAY_OF_YEAR) <= lastCal.get(Calendar.DAY_OF_YEAR)) return@withContext
                        } else {
                            return@withContext
                        }
                    }
                }
                // 每周发放：以 7 天为一个周期
                1 -> { 
                    // 7 * 24 * 3600 * 1000
                    val oneWeek = 604800000L 
                    // Weekly is a fixed 7×24h span from the last payment rather than calendar
                    // weeks, so a payment at 20:00 is next due at 20:00 seven days later.
                    if (now < lastTime + oneWeek) return@withContext
                }
                // 每月发放：跨月（年、月）即可再次发放
                2 -> { 
                    // Monthly compares calendar months, so a payment on the 31st allows another on
                    // the 1st of the next month.
                    if (nowCal.get(Calendar.YEAR) <= lastCal.get(Calendar.YEAR)) {
                        if (nowCal.get(Calendar.YEAR) == lastCal.get(Calendar.YEAR)) {
                             if (nowCal.get(Calendar.MONTH) <= lastCal.get(Calendar.MONTH)) return@withContext
                        } else {
                            return@withContext
                        }
                    }
                }
                else -> return@withContext
            }
        }
        
        // 6. 执行发放逻辑：插入一条类型为 3 的定期生活费交易记录
        val familyId = getFamilyIdForUser(targetUserId)
        db.transactionDao().insert(TransactionEntity(
            family_id = familyId,
            user_id = targetUserId,
            type = DatabaseHelper.TYPE_REGULAR,
            amount = user.regular_amount,
            timestamp = now,
            tag = "定期生活费",
            note = "系统定期自动发放"
        ))
        
        // 7. 触发同步
        triggerSync(familyId)
    }
}
