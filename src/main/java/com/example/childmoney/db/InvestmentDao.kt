package com.example.childmoney.db

interface InvestmentDao : BaseDao<InvestmentEntity> {

    fun getActiveInvestments(userId: String): List<InvestmentEntity>

    fun getCompletedInvestments(userId: String): List<InvestmentEntity>

    /**
     * The total is nullable, so callers must handle null rather than assume zero.
     */
    fun getTotalInvestmentAmount(userId: String): Double?

    fun getInvestmentById(id: String): InvestmentEntity?

    fun getInvestmentsByFamily(familyId: String): List<InvestmentEntity>

    /**
     * May return null; callers need a fallback before comparing timestamps.
     */
    fun getLastUpdatedAt(familyId: String): Long?

    fun getUnsyncedInvestments(): List<InvestmentEntity>

    fun getLocallyDeletedInvestments(): List<InvestmentEntity>
}
