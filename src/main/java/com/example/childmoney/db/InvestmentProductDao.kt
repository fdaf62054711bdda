/*
 * Room queries over investment_products that filter on the integer column sync_state. Lookups by
 * family or user skip rows marked 2. Separate queries return only rows at 1 or only rows at 2, so
 * those rows can be fetched on their own.
 */
package com.example.childmoney.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface InvestmentProductDao : BaseDao<InvestmentProductEntity> {
    /**
     * Rows come newest first by updated_at; rows marked 2 stay stored but are not returned.
     */
    @Query("SELECT * FROM investment_products WHERE family_id = :familyId AND sync_state != 2 ORDER BY updated_at DESC")
    fun getProductsByFamily(familyId: String): List<InvestmentProductEntity>

    @Query("SELECT * FROM investment_products WHERE user_id = :userId AND sync_state != 2")
    fun getProductsByUserId(userId: String): List<InvestmentProductEntity>

    /**
     * There is no sync_state filter here, so a row marked 2 is still found; the result is null if
     * no row has the id.
     */
    @Query("SELECT * FROM investment_products WHERE id = :id")
    fun getProductById(id: String): InvestmentProductEntity?

    @Query("SELECT * FROM investment_products WHERE sync_state = 1")
    fun getUnsyncedProducts(): List<InvestmentProductEntity>

    @Query("SELECT * FROM investment_products WHERE sync_state = 2")
    fun getLocallyDeletedProducts(): List<InvestmentProductEntity>

    /**
     * Only rows with sync_state 0 (in step with the server) count, so pending local edits never
     * advance it; null when none exist.
     */
    @Query("SELECT MAX(updated_at) FROM investment_products WHERE family_id = :familyId AND sync_state = 0")
    fun getLastUpdatedAt(familyId: String): Long?
}
