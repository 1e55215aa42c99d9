/*
 * Declares Room access to call_activity_logs: insert, update, delete by id and a full clear, plus
 * two observed queries sorted newest first, one of them filtered by agentId.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.CallActivityLog
import kotlinx.coroutines.flow.Flow

@Dao
interface CallLogDao {
    /**
     * With REPLACE, a log whose id already exists replaces that row. The returned Long is the new
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: CallActivityLog): Long

    @Update
    suspend fun updateLog(log: CallActivityLog)

    @Query("DELETE FROM call_activity_logs WHERE id = :logId")
    suspend fun deleteLogById(logId: Long)

    @Query("SELECT * FROM call_activity_logs ORDER BY timestamp DESC")
    fun getAllLogs(): Flow<List<CallActivityLog>>

    @Query("SELECT * FROM call_activity_logs WHERE agentId = :agentId ORDER BY timestamp DESC")
    fun getLogsForAgent(agentId: Int): Flow<List<CallActivityLog>>

    @Query("DELETE FROM call_activity_logs")
    suspend fun clearAllLogs()
}
