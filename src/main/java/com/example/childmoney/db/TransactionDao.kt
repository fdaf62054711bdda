package com.example.childmoney.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface TransactionDao : BaseDao<TransactionEntity> {
    @Query("SELECT * FROM transactions WHERE user_id = :userId AND sync_state != 2 ORDER BY timestamp DESC")
    fun getTransactionsByUserId(userId: String): List<TransactionEntity>

    /**
     * Amounts are stored positive, so expenses (type 1) are subtracted. SUM yields null when no row
     * matches, so a user with no transactions up to the timestamp gets null, not 0.0. The bound is
     * inclusive.
     */
    @Query("SELECT SUM(CASE WHEN type = 1 THEN -amount ELSE amount END) FROM transactions WHERE user_id = :userId AND timestamp <= :timestamp AND sync_state != 2")
    fun getBalanceAt(userId: String, timestamp: Long): Double?

    @Query("SELECT * FROM transactions WHERE family_id = :familyId ORDER BY timestamp DESC")
    fun getTransactionsByFamily(familyId: String): List<TransactionEntity>

    /**
     * Rows in state 1 (new or changed) are returned as unsynced. State 2 rows (deleted locally)
     * come only from getLocallyDeletedTransactions.
     */
    @Query("SELECT * FROM transactions WHERE sync_state = 1")
    fun getUnsyncedTransactions(): List<TransactionEntity>

    @Query("SELECT * FROM transactions WHERE id = :id LIMIT 1")
    fun getTransactionById(id: String): TransactionEntity?

    @Query("SELECT * FROM transactions WHERE sync_state = 2")
    fun getLocallyDeletedTransactions(): List<TransactionEntity>

    /**
     * Null when the family has no transactions yet.
     */
    @Query("SELECT MAX(updated_at) FROM transactions WHERE family_id = :familyId")
    fun getLastUpdatedAt(familyId: String): Long?

    @Query("SELECT * FROM transactions WHERE user_id = :userId AND type = 3 AND sync_state != 2 ORDER BY timestamp DESC LIMIT 1")
    fun getLastRegularTransaction(userId: String): TransactionEntity?

    @Query("SELECT SUM(amount) FROM transactions WHERE user_id = :userId AND type IN (0, 2, 3, 4, 5) AND sync_state != 2 AND timestamp >= :start AND timestamp < :end")
    fun getMonthlyIncome(userId: String, start: Long, end: Long): Double?

    @Query("SELECT SUM(amount) FROM transactions WHERE user_id = :userId AND (type IN (1, 6, 7, 8, 9) OR amount < 0) AND sync_state != 2 AND timestamp >= :start AND timestamp < :end")
    fun getMonthlyExpense(userId: String, start: Long, end: Long): Double?
}
