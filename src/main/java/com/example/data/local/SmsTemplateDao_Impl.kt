package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.SmsTemplate
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SmsTemplateDao_Impl(
  __db: RoomDatabase,
) : SmsTemplateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSmsTemplate: EntityInsertAdapter<SmsTemplate>

  private val __updateAdapterOfSmsTemplate: EntityDeleteOrUpdateAdapter<SmsTemplate>
  init {
    this.__db = __db
    this.__insertAdapterOfSmsTemplate = object : EntityInsertAdapter<SmsTemplate>() {
      // An id of 0 becomes NULL, so SQLite assigns a fresh rowid.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sms_templates` (`id`,`title`,`content`,`tagTrigger`,`isDefault`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SmsTemplate) {
        bindTemplate(statement, entity)
      }
    }
    this.__updateAdapterOfSmsTemplate = object : EntityDeleteOrUpdateAdapter<SmsTemplate>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `sms_templates` SET `id` = ?,`title` = ?,`content` = ?,`tagTrigger` = ?,`isDefault` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SmsTemplate) {
        bindTemplate(statement, entity)
        statement.bindLong(6, entity.id)
      }
    }
  }

  private fun bindTemplate(statement: SQLiteStatement, entity: SmsTemplate) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.title)
    statement.bindText(3, entity.content)
    val _tmpTagTrigger: String? = entity.tagTrigger
    if (_tmpTagTrigger == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpTagTrigger)
    }
    val _tmp: Int = if (entity.isDefault) 1 else 0
    statement.bindLong(5, _tmp.toLong())
  }

  /**
   * Runs the prepared query and maps every row; the binder sets the query's parameters first.
   */
  private fun readTemplates(
    _connection: SQLiteConnection,
    _sql: String,
    binder: (SQLiteStatement) -> Unit = {},
  ): List<SmsTemplate> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      binder(_stmt)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfTagTrigger: Int = getColumnIndexOrThrow(_stmt, "tagTrigger")
      val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "isDefault")
      val _result: MutableList<SmsTemplate> = mutableListOf()
      while (_stmt.step()) {
        val _tmpTagTrigger: String?
        if (_stmt.isNull(_columnIndexOfTagTrigger)) {
          _tmpTagTrigger = null
        } else {
          _tmpTagTrigger = _stmt.getText(_columnIndexOfTagTrigger)
        }
        _result.add(SmsTemplate(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfTitle),
            _stmt.getText(_columnIndexOfContent), _tmpTagTrigger,
            _stmt.getLong(_columnIndexOfIsDefault).toInt() != 0))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs a write statement with the given binder inside a write transaction.
   */
  private suspend fun execute(_sql: String, binder: (SQLiteStatement) -> Unit = {}): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      binder(_stmt)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun insertTemplate(template: SmsTemplate): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSmsTemplate.insertAndReturnId(_connection, template)
    _result
  }

  public override suspend fun insertTemplates(templates: List<SmsTemplate>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSmsTemplate.insert(_connection, templates)
  }

  public override suspend fun updateTemplate(template: SmsTemplate): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSmsTemplate.handle(_connection, template)
  }

  /**
   * The default template comes first, then the newest; ids grow with each insert, so the newest
   * has the highest id.
   */
  public override fun getAllTemplates(): Flow<List<SmsTemplate>> {
    val _sql: String = "SELECT * FROM sms_templates ORDER BY isDefault DESC, id DESC"
    return createFlow(__db, false, arrayOf("sms_templates")) { _connection ->
      readTemplates(_connection, _sql)
    }
  }

  public override suspend fun getTemplateById(id: Long): SmsTemplate? {
    val _sql: String = "SELECT * FROM sms_templates WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      readTemplates(_connection, _sql) { it.bindLong(1, id) }.firstOrNull()
    }
  }

  public override suspend fun getDefaultTemplate(): SmsTemplate? {
    val _sql: String = "SELECT * FROM sms_templates WHERE isDefault = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      readTemplates(_connection, _sql).firstOrNull()
    }
  }

  /**
   * The template triggered by this tag, else one whose trigger is 'Default', which sorts last
   * whatever the tag's name. A null tag matches only the latter.
   */
  public override suspend fun getTemplateForTag(tag: String?): SmsTemplate? {
    val _sql: String =
        "SELECT * FROM sms_templates WHERE tagTrigger = ? OR tagTrigger = 'Default' ORDER BY tagTrigger = 'Default' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      readTemplates(_connection, _sql) { _stmt ->
        if (tag == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, tag)
        }
      }.firstOrNull()
    }
  }

  public override suspend fun getTemplateCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sms_templates"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteTemplateById(id: Long): Unit =
      execute("DELETE FROM sms_templates WHERE id = ?") { it.bindLong(1, id) }

  public override suspend fun clearDefaultFlags(): Unit = execute("UPDATE sms_templates SET isDefault = 0")

  public override suspend fun setDefaultTemplate(id: Long): Unit =
      execute("UPDATE sms_templates SET isDefault = 1 WHERE id = ?") { it.bindLong(1, id) }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
