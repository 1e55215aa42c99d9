/*
 * Backs AppDatabase with Room by supplying the open delegate that creates, drops and validates the
 * four tables contact_lists, contacts, call_activity_logs and sms_templates, and by registering
 * those same tables with the invalidation tracker. Room calls createOpenDelegate while opening the
 * database. createAllTables runs on a new file, onValidateSchema checks an existing file against
 * the expected columns and indices, and onOpen then starts invalidation tracking on the
 * connection. Each DAO implementation is handed this database instance, so all of them share its
 * connection and tracker. The table names are repeated in several methods and must be kept in step
 * across them.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["CLASS_NAME_INCORRECT", "FUNCTION_NAME_INCORRECT", "PARAMETER_NAME_INCORRECT",
    "PROPERTY_NAME_INCORRECT", "LocalVariableName"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first use and then reused, so every call to contactDao() returns the same
   * instance. The default lazy mode synchronizes that first build across threads.
   */
  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _callLogDao: Lazy<CallLogDao> = lazy {
    CallLogDao_Impl(this)
  }

  private val _smsTemplateDao: Lazy<SmsTemplateDao> = lazy {
    SmsTemplateDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash is the same value that createAllTables writes into room_master_table. Room
    // compares it with the stored row when it opens an existing file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "8d5c91d7a6784a12bff11189908e7189", "9a3d9587783157be346bf93a1c2c1ad0") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS turns each statement into a no-op when the object is already present, so
        // running createAllTables again neither fails nor removes rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contact_lists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `totalContacts` INTEGER NOT NULL, `completedContacts` INTEGER NOT NULL, `lastDialedIndex` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `listId` INTEGER NOT NULL, `listName` TEXT NOT NULL, `name` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `status` TEXT NOT NULL, `tag` TEXT, `callDurationSeconds` INTEGER NOT NULL, `lastDialedAt` INTEGER, `smsSentContent` TEXT, `smsSentTimestamp` INTEGER)")
        // These three single-column indices must match the TableInfo.Index entries built in
        // onValidateSchema by name, column and sort order, or validation fails for contacts.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contacts_listId` ON `contacts` (`listId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contacts_status` ON `contacts` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contacts_orderIndex` ON `contacts` (`orderIndex`)")
        // No foreign key ties contactId to contacts, and the contact's name, number and list name
        // are stored as plain copies. Deleting a contact therefore leaves its log rows and their
        // text intact.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_activity_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contactId` INTEGER, `contactName` TEXT NOT NULL, `contactNumber` TEXT NOT NULL, `listName` TEXT NOT NULL, `agentId` INTEGER NOT NULL, `agentName` TEXT NOT NULL, `agentNumber` TEXT NOT NULL, `deviceModel` TEXT NOT NULL, `tag` TEXT NOT NULL, `callDurationSeconds` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `smsSentContent` TEXT NOT NULL, `isSmsDelivered` INTEGER NOT NULL, `discordSyncStatus` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sms_templates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `tagTrigger` TEXT, `isDefault` INTEGER NOT NULL)")
        // room_master_table holds one row with id 42 whose identity_hash equals the first hash
        // given to the delegate. INSERT OR REPLACE keeps it at a single row when this runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8d5c91d7a6784a12bff11189908e7189')")
      }

      // Only the four entity tables are dropped, and SQLite removes each table's indices along
      // with it. room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `contact_lists`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `call_activity_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `sms_templates`")
      }

      // No rows are seeded here, so every table starts empty on a new file, including
      // sms_templates with no row marked isDefault.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts invalidation tracking on this connection, which lets Flow queries such as
      // CallLogDao.getAllLogs emit again after writes to the tracked tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before any migration step. The shadow-table map in
      // createInvalidationTracker is empty because none of these tables is a full-text table.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in the order contact_lists, contacts, call_activity_logs, sms_templates.
      // For each one it builds the expected TableInfo and compares it with what read() finds on
      // the connection. The first mismatch returns a failed result whose message prints the
      // expected and found info, and the tables after it are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsContactLists: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, not-null flag, primary-key position and
        // default value. In every table, id has position 1, every other column has 0, and no
        // column expects a default.
        _columnsContactLists.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContactLists.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContactLists.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactLists.put("totalContacts", TableInfo.Column("totalContacts", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactLists.put("completedContacts", TableInfo.Column("completedContacts",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactLists.put("lastDialedIndex", TableInfo.Column("lastDialedIndex", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContactLists: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContactLists: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContactLists: TableInfo = TableInfo("contact_lists", _columnsContactLists,
            _foreignKeysContactLists, _indicesContactLists)
        val _existingContactLists: TableInfo = read(connection, "contact_lists")
        // The comparison covers columns, foreign keys and indices, so a file whose contact_lists
        // differs in nullability, type or keys fails here. The expected sets for foreign keys and
        // indices are empty.
        if (!_infoContactLists.equals(_existingContactLists)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |contact_lists(com.example.data.model.ContactList).
              | Expected:
              |""".trimMargin() + _infoContactLists + """
              |
              | Found:
              |""".trimMargin() + _existingContactLists)
        }
        val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContacts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("listId", TableInfo.Column("listId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("listName", TableInfo.Column("listName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("phoneNumber", TableInfo.Column("phoneNumber", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // tag, lastDialedAt, smsSentContent and smsSentTimestamp are the only nullable columns in
        // contacts. This matches the CREATE TABLE statement, which leaves NOT NULL off exactly
        // these four.
        _columnsContacts.put("tag", TableInfo.Column("tag", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("callDurationSeconds", TableInfo.Column("callDurationSeconds",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("lastDialedAt", TableInfo.Column("lastDialedAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("smsSentContent", TableInfo.Column("smsSentContent", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("smsSentTimestamp", TableInfo.Column("smsSentTimestamp", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        // Each index is non-unique, covers one column in ascending order, and carries the same
        // name used in createAllTables.
        _indicesContacts.add(TableInfo.Index("index_contacts_listId", false,
            listOf("listId"), listOf("ASC")))
        _indicesContacts.add(TableInfo.Index("index_contacts_status", false, listOf("status"),
            listOf("ASC")))
        _indicesContacts.add(TableInfo.Index("index_contacts_orderIndex", false,
            listOf("orderIndex"), listOf("ASC")))
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |contacts(com.example.data.model.Contact).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        val _columnsCallActivityLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCallActivityLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // contactId is the only nullable column in call_activity_logs. tag and smsSentContent are
        // NOT NULL here, unlike the nullable columns of the same names in contacts.
        _columnsCallActivityLogs.put("contactId", TableInfo.Column("contactId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("contactName", TableInfo.Column("contactName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("contactNumber", TableInfo.Column("contactNumber", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("listName", TableInfo.Column("listName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("agentId", TableInfo.Column("agentId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("agentName", TableInfo.Column("agentName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("agentNumber", TableInfo.Column("agentNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("deviceModel", TableInfo.Column("deviceModel", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("tag", TableInfo.Column("tag", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("callDurationSeconds", TableInfo.Column("callDurationSeconds",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("smsSentContent", TableInfo.Column("smsSentContent", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("isSmsDelivered", TableInfo.Column("isSmsDelivered", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallActivityLogs.put("discordSyncStatus", TableInfo.Column("discordSyncStatus",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCallActivityLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallActivityLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCallActivityLogs: TableInfo = TableInfo("call_activity_logs",
            _columnsCallActivityLogs, _foreignKeysCallActivityLogs, _indicesCallActivityLogs)
        val _existingCallActivityLogs: TableInfo = read(connection, "call_activity_logs")
        if (!_infoCallActivityLogs.equals(_existingCallActivityLogs)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |call_activity_logs(com.example.data.model.CallActivityLog).
              | Expected:
              |""".trimMargin() + _infoCallActivityLogs + """
              |
              | Found:
              |""".trimMargin() + _existingCallActivityLogs)
        }
        val _columnsSmsTemplates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSmsTemplates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsTemplates.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsTemplates.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // tagTrigger is the only nullable column in sms_templates, in line with its CREATE TABLE
        // statement.
        _columnsSmsTemplates.put("tagTrigger", TableInfo.Column("tagTrigger", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsTemplates.put("isDefault", TableInfo.Column("isDefault", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSmsTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSmsTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSmsTemplates: TableInfo = TableInfo("sms_templates", _columnsSmsTemplates,
            _foreignKeysSmsTemplates, _indicesSmsTemplates)
        val _existingSmsTemplates: TableInfo = read(connection, "sms_templates")
        if (!_infoSmsTemplates.equals(_existingSmsTemplates)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sms_templates(com.example.data.model.SmsTemplate).
              | Expected:
              |""".trimMargin() + _infoSmsTemplates + """
              |
              | Found:
              |""".trimMargin() + _existingSmsTemplates)
        }
        // Reaching this point means all four tables matched their expected TableInfo.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table and view maps are empty because there are no full-text tables or views. The
   * four names listed are the tables whose writes notify observers, so a new table has to be added
   * here as well as in createAllTables, dropAllTables, clearAllTables and onValidateSchema.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "contact_lists", "contacts",
        "call_activity_logs", "sms_templates")
  }

  public override fun clearAllTables() {
    // Deletes the rows of all four tables. The false flag fits a schema in which no table declares
    // a foreign key.
    super.performClear(false, "contact_lists", "contacts", "call_activity_logs", "sms_templates")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports through
   * getRequiredConverters, so Room can match them with the converters supplied for this database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out
      Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CallLogDao::class, CallLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SmsTemplateDao::class, SmsTemplateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Both this set and the list from createAutoMigrations are empty, so there are no
   * auto-migrations and no specs to provide.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the shared lazily built instance described at the fields above.
   */
  public override fun contactDao(): ContactDao = _contactDao.value

  public override fun callLogDao(): CallLogDao = _callLogDao.value

  public override fun smsTemplateDao(): SmsTemplateDao = _smsTemplateDao.value
}
