package com.example.childmoney.db

interface TagDao : BaseDao<TagEntity> {

    /**
     * Nullable result, so callers must handle a missing tag.
     */
    fun getTagById(id: String): TagEntity?

    // 查询指定家庭下的所有标签
    fun getTagsByFamily(familyId: String): List<TagEntity>

    fun getAllTags(): List<TagEntity>

    fun getTagsByType(type: Int): List<TagEntity>

    fun getUnsyncedTags(): List<TagEntity>

    fun getLocallyDeletedTags(): List<TagEntity>

    /**
     * Nullable result; callers need a fallback before using it.
     */
    fun getLastUpdatedAt(familyId: String): Long?
}
