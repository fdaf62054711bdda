package com.example.childmoney.db

import androidx.room.Dao
import androidx.room.Query

/**
 * type 0 income tags, 1 expense tags. Rows with sync_state 2 are deleted locally and wait only for
 * the push, so the lists leave them out.
 */
@Dao
interface TagDao : BaseDao<TagEntity> {

    /**
     * Nullable result, so callers must handle a missing tag.
     */
    @Query("SELECT * FROM tags WHERE id = :id LIMIT 1")
    fun getTagById(id: String): TagEntity?

    // 查询指定家庭下的所有标签
    @Query("SELECT * FROM tags WHERE family_id = :familyId")
    fun getTagsByFamily(familyId: String): List<TagEntity>

    @Query("SELECT * FROM tags WHERE sync_state != 2 ORDER BY updated_at ASC")
    fun getAllTags(): List<TagEntity>

    @Query("SELECT * FROM tags WHERE type = :type AND sync_state != 2 ORDER BY updated_at ASC")
    fun getTagsByType(type: Int): List<TagEntity>

    @Query("SELECT * FROM tags WHERE sync_state = 1")
    fun getUnsyncedTags(): List<TagEntity>

    @Query("SELECT * FROM tags WHERE sync_state = 2")
    fun getLocallyDeletedTags(): List<TagEntity>

    /**
     * Nullable result; callers need a fallback before using it.
     */
    @Query("SELECT MAX(updated_at) FROM tags WHERE family_id = :familyId AND sync_state = 0")
    fun getLastUpdatedAt(familyId: String): Long?
}
