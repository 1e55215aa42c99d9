/*
 * Maps CallActivityLog objects to and from the call_activity_logs table through Room's
 * statement-level API. Two statement adapters are built in init. They hold the insert and update
 * SQL and bind an entity's fifteen fields by position. insertLog and updateLog run those adapters
 * inside a write transaction through performSuspending. The two list readers wrap a query in
 * createFlow, which runs it again whenever the table changes, and turn each row back into a
 * CallActivityLog through column indexes looked up by name. Booleans are stored as 1 or 0, and
 * agentId as a 64-bit integer.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallActivityLog
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class CallLogDao_Impl(
  __db: RoomDatabase,
) : CallLogDao {
  private val __db: RoomDatabase

  /**
   * Built once per DAO instance and reused by every insertLog call; its binding order must match
   * the column list in createQuery.
   */
  private val __insertAdapterOfCallActivityLog: EntityInsertAdapter<CallActivityLog>

  private val __updateAdapterOfCallActivityLog: EntityDeleteOrUpdateAdapter<CallActivityLog>
  init {
    this.__db = __db
    this.__insertAdapterOfCallActivityLog = object : EntityInsertAdapter<CallActivityLog>() {
      // nullif(?, 0) binds an id of 0 as NULL rather than as 0, while any other id is written as
      // given; OR REPLACE deletes an existing row that clashes on a unique key before inserting
      // the new one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `call_activity_logs` (`id`,`contactId`,`contactName`,`contactNumber`,`listName`,`agentId`,`agentName`,`agentNumber`,`deviceModel`,`tag`,`callDurationSeconds`,`timestamp`,`smsSentContent`,`isSmsDelivered`,`discordSyncStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column order in createQuery: 1 is id, 2 is
      // contactId, and so on up to 15 for the last column.
      protected override fun bind(statement: SQLiteStatement, entity: CallActivityLog) {
        statement.bindLong(1, entity.id)
        // contactId is the only nullable field, so it alone needs an explicit bindNull; every
        // other field is bound directly.
        val _tmpContactId: Long? = entity.contactId
        if (_tmpContactId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpContactId)
        }
        statement.bindText(3, entity.contactName)
        statement.bindText(4, entity.contactNumber)
        statement.bindText(5, entity.listName)
        statement.bindLong(6, entity.agentId.toLong())
        statement.bindText(7, entity.agentName)
        statement.bindText(8, entity.agentNumber)
        statement.bindText(9, entity.deviceModel)
        statement.bindText(10, entity.tag)
        statement.bindLong(11, entity.callDurationSeconds)
        statement.bindLong(12, entity.timestamp)
        statement.bindText(13, entity.smsSentContent)
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers below
        // turn any non-zero value back into true.
        val _tmp: Int = if (entity.isSmsDelivered) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        statement.bindText(15, entity.discordSyncStatus)
      }
    }
    this.__updateAdapterOfCallActivityLog = object : EntityDeleteOrUpdateAdapter<CallActivityLog>() {
      // OR ABORT makes a constraint violation fail this statement with an exception; if no row has
      // the entity's id, nothing is written.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `call_activity_logs` SET `id` = ?,`contactId` = ?,`contactName` = ?,`contactNumber` = ?,`listName` = ?,`agentId` = ?,`agentName` = ?,`agentNumber` = ?,`deviceModel` = ?,`tag` = ?,`callDurationSeconds` = ?,`timestamp` = ?,`smsSentContent` = ?,`isSmsDelivered` = ?,`discordSyncStatus` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CallActivityLog) {
        statement.bindLong(1, entity.id)
        val _tmpContactId: Long? = entity.contactId
        if (_tmpContactId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpContactId)
        }
        statement.bindText(3, entity.contactName)
        statement.bindText(4, entity.contactNumber)
        statement.bindText(5, entity.listName)
        statement.bindLong(6, entity.agentId.toLong())
        statement.bindText(7, entity.agentName)
        statement.bindText(8, entity.agentNumber)
        statement.bindText(9, entity.deviceModel)
        statement.bindText(10, entity.tag)
        statement.bindLong(11, entity.callDurationSeconds)
        statement.bindLong(12, entity.timestamp)
        statement.bindText(13, entity.smsSentContent)
        val _tmp: Int = if (entity.isSmsDelivered) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        statement.bindText(15, entity.discordSyncStatus)
        // The 16th parameter fills WHERE `id` = ?, so the row is found by the entity's own id, and
        // parameter 1 writes that same id back.
        statement.bindLong(16, entity.id)
      }
    }
  }

  /**
   * Runs as a writing, non-read-only transaction; the Long is the row id SQLite reports for the
   * inserted or replacing row.
   */
  public override suspend fun insertLog(log: CallActivityLog): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCallActivityLog.insertAndReturnId(_connection, log)
    _result
  }

  /**
   * The row count from handle is not passed back, so the caller gets Unit whether or not a row
   * matched.
   */
  public override suspend fun updateLog(log: CallActivityLog): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCallActivityLog.handle(_connection, log)
  }

  /**
   * Newest first by timestamp; an empty table yields an empty list.
   */
  public override fun getAllLogs(): Flow<List<CallActivityLog>> {
    val _sql: String = "SELECT * FROM call_activity_logs ORDER BY timestamp DESC"
    // The query does not run in a transaction and runs again each time a write invalidates
    // call_activity_logs, emitting a fresh list; the statement is prepared and closed within each
    // run.
    return createFlow(__db, false, arrayOf("call_activity_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by column name once per run, before any row is read, so the column
        // order under SELECT * does not matter; a missing column throws instead.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfContactNumber: Int = getColumnIndexOrThrow(_stmt, "contactNumber")
        val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
        val _columnIndexOfAgentId: Int = getColumnIndexOrThrow(_stmt, "agentId")
        val _columnIndexOfAgentName: Int = getColumnIndexOrThrow(_stmt, "agentName")
        val _columnIndexOfAgentNumber: Int = getColumnIndexOrThrow(_stmt, "agentNumber")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfCallDurationSeconds: Int = getColumnIndexOrThrow(_stmt,
            "callDurationSeconds")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSmsSentContent: Int = getColumnIndexOrThrow(_stmt, "smsSentContent")
        val _columnIndexOfIsSmsDelivered: Int = getColumnIndexOrThrow(_stmt, "isSmsDelivered")
        val _columnIndexOfDiscordSyncStatus: Int = getColumnIndexOrThrow(_stmt, "discordSyncStatus")
        val _result: MutableList<CallActivityLog> = mutableListOf()
        // step() advances one row and returns false after the last one, ending the loop.
        while (_stmt.step()) {
          val _item: CallActivityLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          // A NULL contactId has to be checked with isNull, because getLong would read it as 0.
          val _tmpContactId: Long?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          }
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpContactNumber: String
          _tmpContactNumber = _stmt.getText(_columnIndexOfContactNumber)
          val _tmpListName: String
          _tmpListName = _stmt.getText(_columnIndexOfListName)
          val _tmpAgentId: Int
          // The adapters store agentId as a 64-bit integer, so it is read as a Long and narrowed
          // back to Int.
          _tmpAgentId = _stmt.getLong(_columnIndexOfAgentId).toInt()
          val _tmpAgentName: String
          _tmpAgentName = _stmt.getText(_columnIndexOfAgentName)
          val _tmpAgentNumber: String
          _tmpAgentNumber = _stmt.getText(_columnIndexOfAgentNumber)
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpCallDurationSeconds: Long
          _tmpCallDurationSeconds = _stmt.getLong(_columnIndexOfCallDurationSeconds)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSmsSentContent: String
          _tmpSmsSentContent = _stmt.getText(_columnIndexOfSmsSentContent)
          val _tmpIsSmsDelivered: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSmsDelivered).toInt()
          // Any non-zero value counts as true: 1 gives true and 0 gives false.
          _tmpIsSmsDelivered = _tmp != 0
          val _tmpDiscordSyncStatus: String
          _tmpDiscordSyncStatus = _stmt.getText(_columnIndexOfDiscordSyncStatus)
          // Arguments are passed positionally, in the constructor's parameter order.
          _item = CallActivityLog(_tmpId,_tmpContactId,_tmpContactName,_tmpContactNumber,_tmpListName,_tmpAgentId,_tmpAgentName,_tmpAgentNumber,_tmpDeviceModel,_tmpTag,_tmpCallDurationSeconds,_tmpTimestamp,_tmpSmsSentContent,_tmpIsSmsDelivered,_tmpDiscordSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing the statement in finally releases it even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row mapping as getAllLogs, limited to rows whose agentId equals the argument. An
   * agent with no logs gets an empty list. The flow still emits again on any change to the table,
   * including changes to other agents' rows.
   */
  public override fun getLogsForAgent(agentId: Int): Flow<List<CallActivityLog>> {
    val _sql: String = "SELECT * FROM call_activity_logs WHERE agentId = ? ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("call_activity_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int is widened to Long to match how agentId is stored; index 1 is the only
        // placeholder.
        _stmt.bindLong(_argIndex, agentId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfContactNumber: Int = getColumnIndexOrThrow(_stmt, "contactNumber")
        val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
        val _columnIndexOfAgentId: Int = getColumnIndexOrThrow(_stmt, "agentId")
        val _columnIndexOfAgentName: Int = getColumnIndexOrThrow(_stmt, "agentName")
        val _columnIndexOfAgentNumber: Int = getColumnIndexOrThrow(_stmt, "agentNumber")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfCallDurationSeconds: Int = getColumnIndexOrThrow(_stmt,
            "callDurationSeconds")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSmsSentContent: Int = getColumnIndexOrThrow(_stmt, "smsSentContent")
        val _columnIndexOfIsSmsDelivered: Int = getColumnIndexOrThrow(_stmt, "isSmsDelivered")
        val _columnIndexOfDiscordSyncStatus: Int = getColumnIndexOrThrow(_stmt, "discordSyncStatus")
        val _result: MutableList<CallActivityLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallActivityLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          }
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpContactNumber: String
          _tmpContactNumber = _stmt.getText(_columnIndexOfContactNumber)
          val _tmpListName: String
          _tmpListName = _stmt.getText(_columnIndexOfListName)
          val _tmpAgentId: Int
          _tmpAgentId = _stmt.getLong(_columnIndexOfAgentId).toInt()
          val _tmpAgentName: String
          _tmpAgentName = _stmt.getText(_columnIndexOfAgentName)
          val _tmpAgentNumber: String
          _tmpAgentNumber = _stmt.getText(_columnIndexOfAgentNumber)
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpCallDurationSeconds: Long
          _tmpCallDurationSeconds = _stmt.getLong(_columnIndexOfCallDurationSeconds)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSmsSentContent: String
          _tmpSmsSentContent = _stmt.getText(_columnIndexOfSmsSentContent)
          val _tmpIsSmsDelivered: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSmsDelivered).toInt()
          _tmpIsSmsDelivered = _tmp != 0
          val _tmpDiscordSyncStatus: String
          _tmpDiscordSyncStatus = _stmt.getText(_columnIndexOfDiscordSyncStatus)
          _item = CallActivityLog(_tmpId,_tmpContactId,_tmpContactName,_tmpContactNumber,_tmpListName,_tmpAgentId,_tmpAgentName,_tmpAgentNumber,_tmpDeviceModel,_tmpTag,_tmpCallDurationSeconds,_tmpTimestamp,_tmpSmsSentContent,_tmpIsSmsDelivered,_tmpDiscordSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes at most the row with this id; an unknown id changes nothing and raises no error.
   */
  public override suspend fun deleteLogById(logId: Long): Unit {
    val _sql: String = "DELETE FROM call_activity_logs WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, logId)
        // A DELETE returns no rows, so one step() runs it to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row in one statement inside a write transaction, after which flows from
   * getAllLogs and getLogsForAgent emit empty lists.
   */
  public override suspend fun clearAllLogs(): Unit {
    val _sql: String = "DELETE FROM call_activity_logs"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No column needs a TypeConverter, because every field maps to a long, a text value or a 0/1
     * integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
