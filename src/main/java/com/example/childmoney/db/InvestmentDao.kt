/*
 * Room queries on the investments table: screen reads (running, settled, running total) and sync
 * reads (newest synced timestamp, rows with state 1 to push, rows with state 2 to delete
 * remotely).
 */
package com.example.childmoney.db

import androidx.room.Dao
import androidx.room.Query

/**
 * status 0 running, 1 settled (DatabaseHelper.processInvestments). Rows with sync_state 2 are
 * deleted locally and wait only for the push, so the lists and the total leave them out.
 */
@Dao
interface InvestmentDao : BaseDao<InvestmentEntity> {

    @Query("SELECT * FROM investments WHERE user_id = :userId AND status = 0 AND sync_state != 2 ORDER BY start_time DESC")
    fun getActiveInvestments(userId: String): List<InvestmentEntity>

    @Query("SELECT * FROM investments WHERE user_id = :userId AND status = 1 AND sync_state != 2 ORDER BY end_time DESC")
    fun getCompletedInvestments(userId: String): List<InvestmentEntity>

    /**
     * SUM over zero matching rows yields SQL NULL, hence the nullable Double rather than 0.0.
     */
    @Query("SELECT SUM(amount) FROM investments WHERE user_id = :userId AND status = 0 AND sync_state != 2")
    fun getTotalInvestmentAmount(userId: String): Double?

    @Query("SELECT * FROM investments WHERE id = :id LIMIT 1")
    fun getInvestmentById(id: String): InvestmentEntity?

    @Query("SELECT * FROM investments WHERE family_id = :familyId")
    fun getInvestmentsByFamily(familyId: String): List<InvestmentEntity>

    /**
     * Only rows with sync_state 0 count, so unpushed local edits never move this mark; null when
     * the family has no synced rows.
     */
    @Query("SELECT MAX(updated_at) FROM investments WHERE family_id = :familyId AND sync_state = 0")
    fun getLastUpdatedAt(familyId: String): Long?

    @Query("SELECT * FROM investments WHERE sync_state = 1")
    fun getUnsyncedInvestments(): List<InvestmentEntity>

    @Query("SELECT * FROM investments WHERE sync_state = 2")
    fun getLocallyDeletedInvestments(): List<InvestmentEntity>
}
