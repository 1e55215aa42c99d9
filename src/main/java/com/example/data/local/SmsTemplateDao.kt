/*
 * Reads and writes SMS templates in the sms_templates table. getTemplateForTag matches either the
 * given tag or the 'Default' trigger, then sorts on tagTrigger = 'Default', which is 0 for an
 * exact match and 1 for the fallback. When both rows exist, a "VIP" tag returns the "VIP" row. A
 * null tag matches no row by equality and gets the fallback.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.SmsTemplate
import kotlinx.coroutines.flow.Flow

@Dao
interface SmsTemplateDao {
    /**
     * The default template comes first, then the rest by newest, the highest id.
     */
    @Query("SELECT * FROM sms_templates ORDER BY isDefault DESC, id DESC")
    fun getAllTemplates(): Flow<List<SmsTemplate>>

    @Query("SELECT * FROM sms_templates WHERE id = :id LIMIT 1")
    suspend fun getTemplateById(id: Long): SmsTemplate?

    @Query("SELECT * FROM sms_templates WHERE isDefault = 1 LIMIT 1")
    suspend fun getDefaultTemplate(): SmsTemplate?

    @Query("SELECT * FROM sms_templates WHERE tagTrigger = :tag OR tagTrigger = 'Default' ORDER BY tagTrigger = 'Default' LIMIT 1")
    suspend fun getTemplateForTag(tag: String?): SmsTemplate?

    @Query("SELECT COUNT(*) FROM sms_templates")
    suspend fun getTemplateCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplate(template: SmsTemplate): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplates(templates: List<SmsTemplate>)

    @Update
    suspend fun updateTemplate(template: SmsTemplate)

    @Query("DELETE FROM sms_templates WHERE id = :id")
    suspend fun deleteTemplateById(id: Long)

    /**
     * Run this before setDefaultTemplate so that only one row ends up with isDefault = 1.
     */
    @Query("UPDATE sms_templates SET isDefault = 0")
    suspend fun clearDefaultFlags()

    @Query("UPDATE sms_templates SET isDefault = 1 WHERE id = :id")
    suspend fun setDefaultTemplate(id: Long)
}
