/*
 * Soft-deletes all family data reachable from one user. It resolves the family id and marks every
 * transaction, goal and investment of that family, not only the user's own, with sync_state 2. It
 * then calls triggerSync so that the marks spread.
 */
package com.example.childmoney

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 重置逻辑：
 * - 读取该用户所属的 family_id，读取不到则直接返回；
 * - 将该家庭下的交易、存钱目标、家庭资产投资这三类记录全部标记为删除状态（2），
 *   并更新 updated_at；
 * - 然后触发一次同步。
 * - 注意：家庭本身不会被删除。
 */
suspend fun DatabaseHelper.clearUserData(userId: Any): Unit = withContext(Dispatchers.IO) {
    // A user without a family id changes nothing and triggers no sync.
    val familyId = getFamilyIdForUser(userId.toString()) ?: return@withContext
    // One timestamp is shared by every row marked in this call.
    val now = System.currentTimeMillis()

    // 1) 重置交易流水：对每条记录进行标记，不物理删除数据
    db.transactionDao().getTransactionsByFamily(familyId).forEach { tx ->
        db.transactionDao().update(
            tx.copy(
                updated_at = now,
                sync_state = 2
            )
        )
    }

    // 2) 重置家庭存钱目标（同样只做标记）
    db.goalDao().getGoalsByFamily(familyId).forEach { goal ->
        db.goalDao().update(goal.copy(updated_at = now, sync_state = 2))
    }

    // 3) 重置家庭资产投资（同样只做标记）
    db.investmentDao().getInvestmentsByFamily(familyId).forEach { inv ->
        db.investmentDao().update(inv.copy(updated_at = now, sync_state = 2))
    }

    // 4) 触发同步，传播上述变更
    triggerSync(familyId)
}
