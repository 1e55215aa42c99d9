/*
 * Maps Contact and ContactList objects to and from rows of the contacts and contact_lists tables
 * through Room. Writes go through four adapters held as fields. Each adapter pairs a SQL string
 * with a bind method that fills placeholders by position from an entity, and every write runs
 * through performSuspending in a read-write transaction. Reads prepare a statement, bind
 * arguments, look up column indices by name, step through the rows to build objects, and close the
 * statement in finally. Two readers return Flows that re-run when their watched table changes,
 * while the rest return one snapshot.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.Contact
import com.example.data.model.ContactList

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Implements ContactDao over a single RoomDatabase. The class declares no var fields: it holds
 * only the database handle and four adapters built once at construction. The suppressed warnings
 * cover unchecked casts and the underscore-prefixed local names used throughout.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ContactDao_Impl(
    private val __db: RoomDatabase,
) : ContactDao {
    // An id of 0 is turned into NULL so SQLite assigns a new row id.
    private val __insertAdapterOfContactList: EntityInsertAdapter<ContactList> =
        object : EntityInsertAdapter<ContactList>() {
            // The six listed columns line up one-to-one with the bind positions below: id 1, name
            // 2, createdAt 3, totalContacts 4, completedContacts 5, lastDialedIndex 6. OR ABORT
            // makes a constraint clash fail the statement with an exception instead of replacing
            // or skipping the row.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `contact_lists` (`id`,`name`,`createdAt`,`totalContacts`,`completedContacts`,`lastDialedIndex`) VALUES (nullif(?, 0),?,?,?,?,?)"

            // Binding is purely positional, so reordering the column list in createQuery without
            // reordering these calls would write fields into the wrong columns. The Int counters
            // of the model are widened with toLong to go through bindLong.
            protected override fun bind(statement: SQLiteStatement, entity: ContactList) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.name)
                statement.bindLong(3, entity.createdAt)
                statement.bindLong(4, entity.totalContacts.toLong())
                statement.bindLong(5, entity.completedContacts.toLong())
                statement.bindLong(6, entity.lastDialedIndex.toLong())
            }
        }

    /**
     * Insert adapter for contacts. It writes twelve columns, bound in the order they appear in its
     * query, and maps an id of 0 the same way as the list adapter.
     */
    private val __insertAdapterOfContact: EntityInsertAdapter<Contact> =
        object : EntityInsertAdapter<Contact>() {
            // listName is a column of contacts itself. updateList writes only contact_lists, so
            // changing a list's name there leaves this stored copy as it was.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `contacts` (`id`,`listId`,`listName`,`name`,`phoneNumber`,`orderIndex`,`status`,`tag`,`callDurationSeconds`,`lastDialedAt`,`smsSentContent`,`smsSentTimestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

            // Positions 1 to 7 and 9 are non-null fields bound directly. Positions 8, 10, 11 and
            // 12 are nullable, and each goes through a null check so a Kotlin null becomes SQL
            // NULL rather than text or a number.
            protected override fun bind(statement: SQLiteStatement, entity: Contact) {
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.listId)
                statement.bindText(3, entity.listName)
                statement.bindText(4, entity.name)
                statement.bindText(5, entity.phoneNumber)
                statement.bindLong(6, entity.orderIndex.toLong())
                statement.bindText(7, entity.status)
                // Copying the property into a local lets Kotlin smart-cast it to String for
                // bindText. A missing tag is stored as NULL, which the tag queries never match.
                val _tmpTag: String? = entity.tag
                if (_tmpTag == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpTag)
                }
                // callDurationSeconds is non-null, so it is always written as a number, never
                // NULL; resetListContacts sets it back to 0.
                statement.bindLong(9, entity.callDurationSeconds)
                // lastDialedAt stays NULL until a value is assigned, and the read methods map that
                // NULL back to a Kotlin null through isNull.
                val _tmpLastDialedAt: Long? = entity.lastDialedAt
                if (_tmpLastDialedAt == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindLong(10, _tmpLastDialedAt)
                }
                // The two SMS columns are the only nullable contact columns that resetListContacts
                // leaves alone, so what is bound here survives a reset of the list.
                val _tmpSmsSentContent: String? = entity.smsSentContent
                if (_tmpSmsSentContent == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmpSmsSentContent)
                }
                val _tmpSmsSentTimestamp: Long? = entity.smsSentTimestamp
                if (_tmpSmsSentTimestamp == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindLong(12, _tmpSmsSentTimestamp)
                }
            }
        }

    /**
     * Update adapter for lists. It rewrites every column of the row whose id matches the entity's
     * id, so the caller must pass a fully populated ContactList; any field left at a default
     * overwrites the stored value.
     */
    private val __updateAdapterOfContactList: EntityDeleteOrUpdateAdapter<ContactList> =
        object : EntityDeleteOrUpdateAdapter<ContactList>() {
            // UPDATE OR ABORT throws on a constraint clash. If no row has the given id, the
            // statement changes nothing and raises no error.
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `contact_lists` SET `id` = ?,`name` = ?,`createdAt` = ?,`totalContacts` = ?,`completedContacts` = ?,`lastDialedIndex` = ? WHERE `id` = ?"

            // id is bound twice: at position 1 for the SET clause and at position 7 for the WHERE
            // clause. Both hold the same value, so the key is rewritten with itself and the row is
            // found by it; an entity with id 5 yields SET id = 5, ... WHERE id = 5.
            protected override fun bind(statement: SQLiteStatement, entity: ContactList) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.name)
                statement.bindLong(3, entity.createdAt)
                statement.bindLong(4, entity.totalContacts.toLong())
                statement.bindLong(5, entity.completedContacts.toLong())
                statement.bindLong(6, entity.lastDialedIndex.toLong())
                // This must stay at position 7 and must be the id, because the WHERE placeholder
                // comes after the six SET placeholders in the query text.
                statement.bindLong(7, entity.id)
            }
        }

    /**
     * Update adapter for contacts. It overwrites all twelve columns, including status, tag and the
     * SMS fields, so a partly filled Contact would replace stored values with whatever it carries.
     */
    private val __updateAdapterOfContact: EntityDeleteOrUpdateAdapter<Contact> =
        object : EntityDeleteOrUpdateAdapter<Contact>() {
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `contacts` SET `id` = ?,`listId` = ?,`listName` = ?,`name` = ?,`phoneNumber` = ?,`orderIndex` = ?,`status` = ?,`tag` = ?,`callDurationSeconds` = ?,`lastDialedAt` = ?,`smsSentContent` = ?,`smsSentTimestamp` = ? WHERE `id` = ?"

            // Positions 1 to 12 follow the same scheme as the contact insert adapter, with absent
            // nullable fields bound as NULL. The id is then bound again at position 13 for the
            // WHERE clause.
            protected override fun bind(statement: SQLiteStatement, entity: Contact) {
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.listId)
                statement.bindText(3, entity.listName)
                statement.bindText(4, entity.name)
                statement.bindText(5, entity.phoneNumber)
                statement.bindLong(6, entity.orderIndex.toLong())
                statement.bindText(7, entity.status)
                val _tmpTag: String? = entity.tag
                if (_tmpTag == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpTag)
                }
                statement.bindLong(9, entity.callDurationSeconds)
                val _tmpLastDialedAt: Long? = entity.lastDialedAt
                if (_tmpLastDialedAt == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindLong(10, _tmpLastDialedAt)
                }
                val _tmpSmsSentContent: String? = entity.smsSentContent
                if (_tmpSmsSentContent == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmpSmsSentContent)
                }
                val _tmpSmsSentTimestamp: Long? = entity.smsSentTimestamp
                if (_tmpSmsSentTimestamp == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindLong(12, _tmpSmsSentTimestamp)
                }
                // Binding the id here is what limits the update to one row: for a contact with id
                // 42 the statement ends in WHERE id = 42.
                statement.bindLong(13, entity.id)
            }
        }

    /**
     * Runs the insert in a read-write transaction and returns the row id SQLite gave the new list.
     * That id is the value the list's contacts must carry in listId for getContactsForList and the
     * other per-list queries to find them.
     */
    public override suspend fun insertList(contactList: ContactList): Long = performSuspending(__db, false, true) { _connection ->
        val _result = __insertAdapterOfContactList.insertAndReturnId(_connection, contactList)
        _result
    }

    /**
     * Inserts all contacts inside one transaction, running the insert once per element. If any row
     * aborts, the exception leaves the block and the transaction rolls back, so earlier rows of
     * the same batch are not kept. An empty list inserts nothing. No ids are returned;
     * insertContact is the form that returns one.
     */
    public override suspend fun insertContacts(contacts: List<Contact>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfContact.insert(_connection, contacts)
    }

    /**
     * Inserts one contact in its own transaction and returns the row id that was assigned to it.
     */
    public override suspend fun insertContact(contact: Contact): Long = performSuspending(__db, false, true) { _connection ->
        val _result = __insertAdapterOfContact.insertAndReturnId(_connection, contact)
        _result
    }

    /**
     * Applies the list update adapter in a write transaction. The row count the adapter reports is
     * discarded, so a call for an id that does not exist returns normally.
     */
    public override suspend fun updateList(contactList: ContactList): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfContactList.handle(_connection, contactList)
    }

    /**
     * Writes every column of one contact. Because getContactsForList watches the contacts table, a
     * committed update here makes that Flow emit a fresh list.
     */
    public override suspend fun updateContact(contact: Contact): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfContact.handle(_connection, contact)
    }

    /**
     * Emits every list, newest createdAt first. It emits again whenever contact_lists is written,
     * for instance by insertList, updateList, updateListProgress or deleteListById. Writes that
     * touch only contacts do not trigger it, so the counters shown come from the stored columns,
     * not from live counts.
     */
    public override fun getAllLists(): Flow<List<ContactList>> {
        val _sql: String = "SELECT * FROM contact_lists ORDER BY createdAt DESC"
        // createFlow re-runs this block each time the named table is invalidated. The false
        // argument means the query is not wrapped in a transaction.
        return createFlow(__db, false, arrayOf("contact_lists")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Indices are looked up by column name in the result of SELECT *, so the table's
                // physical column order does not matter. A missing column makes this throw before
                // any row is read.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfTotalContacts: Int = getColumnIndexOrThrow(_stmt, "totalContacts")
                val _columnIndexOfCompletedContacts: Int = getColumnIndexOrThrow(_stmt, "completedContacts")
                val _columnIndexOfLastDialedIndex: Int = getColumnIndexOrThrow(_stmt, "lastDialedIndex")
                val _result: MutableList<ContactList> = mutableListOf()
                // step returns false once the rows run out, so an empty table yields an empty list
                // rather than null.
                while (_stmt.step()) {
                    val _item: ContactList
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpTotalContacts: Int
                    // Counters are stored as 64-bit integers and narrowed with toInt, which keeps
                    // only the low 32 bits; values within Int range come back unchanged.
                    _tmpTotalContacts = _stmt.getLong(_columnIndexOfTotalContacts).toInt()
                    val _tmpCompletedContacts: Int
                    _tmpCompletedContacts = _stmt.getLong(_columnIndexOfCompletedContacts).toInt()
                    val _tmpLastDialedIndex: Int
                    _tmpLastDialedIndex = _stmt.getLong(_columnIndexOfLastDialedIndex).toInt()
                    // Arguments follow ContactList's constructor order: id, name, createdAt,
                    // totalContacts, completedContacts, lastDialedIndex. Changing the model's
                    // parameter order requires changing this call.
                    _item = ContactList(_tmpId,_tmpName,_tmpCreatedAt,_tmpTotalContacts,_tmpCompletedContacts,_tmpLastDialedIndex)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally releases the prepared statement even when a column lookup or
                // a read throws.
                _stmt.close()
            }
        }
    }

    /**
     * One-shot read on a read-only connection without a transaction. It returns the list with this
     * id, or null when no row matches.
     */
    public override suspend fun getListById(listId: Long): ContactList? {
        val _sql: String = "SELECT * FROM contact_lists WHERE id = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // The id goes to placeholder 1 before the first step, since the statement cannot
                // run with an unbound placeholder.
                _stmt.bindLong(_argIndex, listId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfTotalContacts: Int = getColumnIndexOrThrow(_stmt, "totalContacts")
                val _columnIndexOfCompletedContacts: Int = getColumnIndexOrThrow(_stmt, "completedContacts")
                val _columnIndexOfLastDialedIndex: Int = getColumnIndexOrThrow(_stmt, "lastDialedIndex")
                val _result: ContactList?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpTotalContacts: Int
                    _tmpTotalContacts = _stmt.getLong(_columnIndexOfTotalContacts).toInt()
                    val _tmpCompletedContacts: Int
                    _tmpCompletedContacts = _stmt.getLong(_columnIndexOfCompletedContacts).toInt()
                    val _tmpLastDialedIndex: Int
                    _tmpLastDialedIndex = _stmt.getLong(_columnIndexOfLastDialedIndex).toInt()
                    _result = ContactList(_tmpId,_tmpName,_tmpCreatedAt,_tmpTotalContacts,_tmpCompletedContacts,_tmpLastDialedIndex)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Streams the contacts of one list in ascending orderIndex. It re-emits whenever anything in
     * contacts changes, including rows of other lists, because invalidation is tracked per table
     * rather than per row. Rows with equal orderIndex come back in an order SQL does not fix.
     */
    public override fun getContactsForList(listId: Long): Flow<List<Contact>> {
        val _sql: String = "SELECT * FROM contacts WHERE listId = ? ORDER BY orderIndex ASC"
        return createFlow(__db, false, arrayOf("contacts")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // listId is bound inside the block, so each re-run prepares a new statement and
                // binds the same listId again.
                _stmt.bindLong(_argIndex, listId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
                val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
                val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
                val _columnIndexOfCallDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "callDurationSeconds")
                val _columnIndexOfLastDialedAt: Int = getColumnIndexOrThrow(_stmt, "lastDialedAt")
                val _columnIndexOfSmsSentContent: Int = getColumnIndexOrThrow(_stmt, "smsSentContent")
                val _columnIndexOfSmsSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "smsSentTimestamp")
                val _result: MutableList<Contact> = mutableListOf()
                // Each row becomes a Contact in constructor order. Nullable columns are checked
                // with isNull first, so SQL NULL becomes a Kotlin null.
                while (_stmt.step()) {
                    val _item: Contact
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpListId: Long
                    _tmpListId = _stmt.getLong(_columnIndexOfListId)
                    val _tmpListName: String
                    _tmpListName = _stmt.getText(_columnIndexOfListName)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhoneNumber: String
                    _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
                    val _tmpOrderIndex: Int
                    // orderIndex is narrowed to Int in the same way as the list counters.
                    _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpTag: String?
                    if (_stmt.isNull(_columnIndexOfTag)) {
                        _tmpTag = null
                    } else {
                        _tmpTag = _stmt.getText(_columnIndexOfTag)
                    }
                    val _tmpCallDurationSeconds: Long
                    _tmpCallDurationSeconds = _stmt.getLong(_columnIndexOfCallDurationSeconds)
                    val _tmpLastDialedAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastDialedAt)) {
                        _tmpLastDialedAt = null
                    } else {
                        _tmpLastDialedAt = _stmt.getLong(_columnIndexOfLastDialedAt)
                    }
                    val _tmpSmsSentContent: String?
                    if (_stmt.isNull(_columnIndexOfSmsSentContent)) {
                        _tmpSmsSentContent = null
                    } else {
                        _tmpSmsSentContent = _stmt.getText(_columnIndexOfSmsSentContent)
                    }
                    val _tmpSmsSentTimestamp: Long?
                    if (_stmt.isNull(_columnIndexOfSmsSentTimestamp)) {
                        _tmpSmsSentTimestamp = null
                    } else {
                        _tmpSmsSentTimestamp = _stmt.getLong(_columnIndexOfSmsSentTimestamp)
                    }
                    // The twelve values are passed in Contact's constructor order, which must
                    // match the model's declared parameters exactly since they are positional.
                    _item =
                        Contact(_tmpId,_tmpListId,_tmpListName,_tmpName,_tmpPhoneNumber,_tmpOrderIndex,_tmpStatus,_tmpTag,_tmpCallDurationSeconds,_tmpLastDialedAt,_tmpSmsSentContent,_tmpSmsSentTimestamp)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Runs the same query and row mapping as getContactsForList, but once through
     * performSuspending. The result is a snapshot that later writes do not update.
     */
    public override suspend fun getContactsForListSync(listId: Long): List<Contact> {
        val _sql: String = "SELECT * FROM contacts WHERE listId = ? ORDER BY orderIndex ASC"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, listId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
                val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
                val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
                val _columnIndexOfCallDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "callDurationSeconds")
                val _columnIndexOfLastDialedAt: Int = getColumnIndexOrThrow(_stmt, "lastDialedAt")
                val _columnIndexOfSmsSentContent: Int = getColumnIndexOrThrow(_stmt, "smsSentContent")
                val _columnIndexOfSmsSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "smsSentTimestamp")
                val _result: MutableList<Contact> = mutableListOf()
                // For a list with no contacts, or an unknown listId, the loop never runs and an
                // empty list is returned.
                while (_stmt.step()) {
                    val _item: Contact
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpListId: Long
                    _tmpListId = _stmt.getLong(_columnIndexOfListId)
                    val _tmpListName: String
                    _tmpListName = _stmt.getText(_columnIndexOfListName)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhoneNumber: String
                    _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
                    val _tmpOrderIndex: Int
                    _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpTag: String?
                    if (_stmt.isNull(_columnIndexOfTag)) {
                        _tmpTag = null
                    } else {
                        _tmpTag = _stmt.getText(_columnIndexOfTag)
                    }
                    val _tmpCallDurationSeconds: Long
                    _tmpCallDurationSeconds = _stmt.getLong(_columnIndexOfCallDurationSeconds)
                    val _tmpLastDialedAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastDialedAt)) {
                        _tmpLastDialedAt = null
                    } else {
                        _tmpLastDialedAt = _stmt.getLong(_columnIndexOfLastDialedAt)
                    }
                    val _tmpSmsSentContent: String?
                    if (_stmt.isNull(_columnIndexOfSmsSentContent)) {
                        _tmpSmsSentContent = null
                    } else {
                        _tmpSmsSentContent = _stmt.getText(_columnIndexOfSmsSentContent)
                    }
                    val _tmpSmsSentTimestamp: Long?
                    if (_stmt.isNull(_columnIndexOfSmsSentTimestamp)) {
                        _tmpSmsSentTimestamp = null
                    } else {
                        _tmpSmsSentTimestamp = _stmt.getLong(_columnIndexOfSmsSentTimestamp)
                    }
                    _item =
                        Contact(_tmpId,_tmpListId,_tmpListName,_tmpName,_tmpPhoneNumber,_tmpOrderIndex,_tmpStatus,_tmpTag,_tmpCallDurationSeconds,_tmpLastDialedAt,_tmpSmsSentContent,_tmpSmsSentTimestamp)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Picks the contact with the lowest orderIndex whose status is PENDING; null means none is
     * left. For example, orderIndex 0 and 1 COMPLETED with 2 and 3 PENDING gives the contact at 2.
     */
    public override suspend fun getNextPendingContact(listId: Long): Contact? {
        val _sql: String =
                "SELECT * FROM contacts WHERE listId = ? AND status = 'PENDING' ORDER BY orderIndex ASC LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, listId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
                val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
                val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
                val _columnIndexOfCallDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "callDurationSeconds")
                val _columnIndexOfLastDialedAt: Int = getColumnIndexOrThrow(_stmt, "lastDialedAt")
                val _columnIndexOfSmsSentContent: Int = getColumnIndexOrThrow(_stmt, "smsSentContent")
                val _columnIndexOfSmsSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "smsSentTimestamp")
                val _result: Contact?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpListId: Long
                    _tmpListId = _stmt.getLong(_columnIndexOfListId)
                    val _tmpListName: String
                    _tmpListName = _stmt.getText(_columnIndexOfListName)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhoneNumber: String
                    _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
                    val _tmpOrderIndex: Int
                    _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpTag: String?
                    if (_stmt.isNull(_columnIndexOfTag)) {
                        _tmpTag = null
                    } else {
                        _tmpTag = _stmt.getText(_columnIndexOfTag)
                    }
                    val _tmpCallDurationSeconds: Long
                    _tmpCallDurationSeconds = _stmt.getLong(_columnIndexOfCallDurationSeconds)
                    val _tmpLastDialedAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastDialedAt)) {
                        _tmpLastDialedAt = null
                    } else {
                        _tmpLastDialedAt = _stmt.getLong(_columnIndexOfLastDialedAt)
                    }
                    val _tmpSmsSentContent: String?
                    if (_stmt.isNull(_columnIndexOfSmsSentContent)) {
                        _tmpSmsSentContent = null
                    } else {
                        _tmpSmsSentContent = _stmt.getText(_columnIndexOfSmsSentContent)
                    }
                    val _tmpSmsSentTimestamp: Long?
                    if (_stmt.isNull(_columnIndexOfSmsSentTimestamp)) {
                        _tmpSmsSentTimestamp = null
                    } else {
                        _tmpSmsSentTimestamp = _stmt.getLong(_columnIndexOfSmsSentTimestamp)
                    }
                    _result =
                        Contact(_tmpId,_tmpListId,_tmpListName,_tmpName,_tmpPhoneNumber,_tmpOrderIndex,_tmpStatus,_tmpTag,_tmpCallDurationSeconds,_tmpLastDialedAt,_tmpSmsSentContent,_tmpSmsSentTimestamp)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the non-PENDING contact with the highest orderIndex, or null if every contact is
     * still PENDING or the list is empty. With the example from getNextPendingContact it returns
     * the contact at orderIndex 1. If the contact at 3 had been handled before 2, it would return
     * 3 even though 2 is still pending.
     */
    public override suspend fun getLastHandledContact(listId: Long): Contact? {
        val _sql: String =
                "SELECT * FROM contacts WHERE listId = ? AND status != 'PENDING' ORDER BY orderIndex DESC LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, listId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
                val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
                val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
                val _columnIndexOfCallDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "callDurationSeconds")
                val _columnIndexOfLastDialedAt: Int = getColumnIndexOrThrow(_stmt, "lastDialedAt")
                val _columnIndexOfSmsSentContent: Int = getColumnIndexOrThrow(_stmt, "smsSentContent")
                val _columnIndexOfSmsSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "smsSentTimestamp")
                val _result: Contact?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpListId: Long
                    _tmpListId = _stmt.getLong(_columnIndexOfListId)
                    val _tmpListName: String
                    _tmpListName = _stmt.getText(_columnIndexOfListName)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhoneNumber: String
                    _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
                    val _tmpOrderIndex: Int
                    _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpTag: String?
                    if (_stmt.isNull(_columnIndexOfTag)) {
                        _tmpTag = null
                    } else {
                        _tmpTag = _stmt.getText(_columnIndexOfTag)
                    }
                    val _tmpCallDurationSeconds: Long
                    _tmpCallDurationSeconds = _stmt.getLong(_columnIndexOfCallDurationSeconds)
                    val _tmpLastDialedAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastDialedAt)) {
                        _tmpLastDialedAt = null
                    } else {
                        _tmpLastDialedAt = _stmt.getLong(_columnIndexOfLastDialedAt)
                    }
                    val _tmpSmsSentContent: String?
                    if (_stmt.isNull(_columnIndexOfSmsSentContent)) {
                        _tmpSmsSentContent = null
                    } else {
                        _tmpSmsSentContent = _stmt.getText(_columnIndexOfSmsSentContent)
                    }
                    val _tmpSmsSentTimestamp: Long?
                    if (_stmt.isNull(_columnIndexOfSmsSentTimestamp)) {
                        _tmpSmsSentTimestamp = null
                    } else {
                        _tmpSmsSentTimestamp = _stmt.getLong(_columnIndexOfSmsSentTimestamp)
                    }
                    _result =
                        Contact(_tmpId,_tmpListId,_tmpListName,_tmpName,_tmpPhoneNumber,_tmpOrderIndex,_tmpStatus,_tmpTag,_tmpCallDurationSeconds,_tmpLastDialedAt,_tmpSmsSentContent,_tmpSmsSentTimestamp)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one contact by its row id across all lists, returning null if the id is unknown.
     */
    public override suspend fun getContactById(contactId: Long): Contact? {
        val _sql: String = "SELECT * FROM contacts WHERE id = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, contactId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
                val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
                val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
                val _columnIndexOfCallDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "callDurationSeconds")
                val _columnIndexOfLastDialedAt: Int = getColumnIndexOrThrow(_stmt, "lastDialedAt")
                val _columnIndexOfSmsSentContent: Int = getColumnIndexOrThrow(_stmt, "smsSentContent")
                val _columnIndexOfSmsSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "smsSentTimestamp")
                val _result: Contact?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpListId: Long
                    _tmpListId = _stmt.getLong(_columnIndexOfListId)
                    val _tmpListName: String
                    _tmpListName = _stmt.getText(_columnIndexOfListName)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhoneNumber: String
                    _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
                    val _tmpOrderIndex: Int
                    _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpTag: String?
                    if (_stmt.isNull(_columnIndexOfTag)) {
                        _tmpTag = null
                    } else {
                        _tmpTag = _stmt.getText(_columnIndexOfTag)
                    }
                    val _tmpCallDurationSeconds: Long
                    _tmpCallDurationSeconds = _stmt.getLong(_columnIndexOfCallDurationSeconds)
                    val _tmpLastDialedAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastDialedAt)) {
                        _tmpLastDialedAt = null
                    } else {
                        _tmpLastDialedAt = _stmt.getLong(_columnIndexOfLastDialedAt)
                    }
                    val _tmpSmsSentContent: String?
                    if (_stmt.isNull(_columnIndexOfSmsSentContent)) {
                        _tmpSmsSentContent = null
                    } else {
                        _tmpSmsSentContent = _stmt.getText(_columnIndexOfSmsSentContent)
                    }
                    val _tmpSmsSentTimestamp: Long?
                    if (_stmt.isNull(_columnIndexOfSmsSentTimestamp)) {
                        _tmpSmsSentTimestamp = null
                    } else {
                        _tmpSmsSentTimestamp = _stmt.getLong(_columnIndexOfSmsSentTimestamp)
                    }
                    _result =
                        Contact(_tmpId,_tmpListId,_tmpListName,_tmpName,_tmpPhoneNumber,_tmpOrderIndex,_tmpStatus,_tmpTag,_tmpCallDurationSeconds,_tmpLastDialedAt,_tmpSmsSentContent,_tmpSmsSentTimestamp)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts every contact row with this listId, whatever its status. COUNT(*) always yields one
     * row, so the else branch returning 0 only guards against a missing row.
     */
    public override suspend fun getTotalContactsCount(listId: Long): Int {
        val _sql: String = "SELECT COUNT(*) FROM contacts WHERE listId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, listId)
                val _result: Int
                if (_stmt.step()) {
                    // Column 0 is the count itself, narrowed to Int.
                    _result = _stmt.getLong(0).toInt()
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts only rows whose status is COMPLETED. A contact with any other non-PENDING status is
     * counted by getTotalContactsCount but not here. For 5 contacts, with 2 COMPLETED, 1 in
     * another status and 2 PENDING, this returns 2 while the total is 5.
     */
    public override suspend fun getCompletedContactsCount(listId: Long): Int {
        val _sql: String = "SELECT COUNT(*) FROM contacts WHERE listId = ? AND status = 'COMPLETED'"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, listId)
                val _result: Int
                if (_stmt.step()) {
                    _result = _stmt.getLong(0).toInt()
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns contacts from all lists whose tag equals the argument, in no defined order. Rows
     * with a NULL tag never match, because tag = ? is not true for NULL.
     */
    public override suspend fun getContactsByTag(tag: String): List<Contact> {
        val _sql: String = "SELECT * FROM contacts WHERE tag = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // bindText takes a non-null String, so this query cannot be used to look up
                // untagged contacts.
                _stmt.bindText(_argIndex, tag)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
                val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
                val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
                val _columnIndexOfCallDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "callDurationSeconds")
                val _columnIndexOfLastDialedAt: Int = getColumnIndexOrThrow(_stmt, "lastDialedAt")
                val _columnIndexOfSmsSentContent: Int = getColumnIndexOrThrow(_stmt, "smsSentContent")
                val _columnIndexOfSmsSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "smsSentTimestamp")
                val _result: MutableList<Contact> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Contact
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpListId: Long
                    _tmpListId = _stmt.getLong(_columnIndexOfListId)
                    val _tmpListName: String
                    _tmpListName = _stmt.getText(_columnIndexOfListName)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhoneNumber: String
                    _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
                    val _tmpOrderIndex: Int
                    _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpTag: String?
                    if (_stmt.isNull(_columnIndexOfTag)) {
                        _tmpTag = null
                    } else {
                        _tmpTag = _stmt.getText(_columnIndexOfTag)
                    }
                    val _tmpCallDurationSeconds: Long
                    _tmpCallDurationSeconds = _stmt.getLong(_columnIndexOfCallDurationSeconds)
                    val _tmpLastDialedAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastDialedAt)) {
                        _tmpLastDialedAt = null
                    } else {
                        _tmpLastDialedAt = _stmt.getLong(_columnIndexOfLastDialedAt)
                    }
                    val _tmpSmsSentContent: String?
                    if (_stmt.isNull(_columnIndexOfSmsSentContent)) {
                        _tmpSmsSentContent = null
                    } else {
                        _tmpSmsSentContent = _stmt.getText(_columnIndexOfSmsSentContent)
                    }
                    val _tmpSmsSentTimestamp: Long?
                    if (_stmt.isNull(_columnIndexOfSmsSentTimestamp)) {
                        _tmpSmsSentTimestamp = null
                    } else {
                        _tmpSmsSentTimestamp = _stmt.getLong(_columnIndexOfSmsSentTimestamp)
                    }
                    _item =
                        Contact(_tmpId,_tmpListId,_tmpListName,_tmpName,_tmpPhoneNumber,_tmpOrderIndex,_tmpStatus,_tmpTag,_tmpCallDurationSeconds,_tmpLastDialedAt,_tmpSmsSentContent,_tmpSmsSentTimestamp)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Builds the IN list at call time because its length depends on the input. For tags [a, b, c]
     * the SQL becomes SELECT * FROM contacts WHERE tag IN (?,?,?), and the three values are bound
     * to positions 1, 2 and 3. An empty list gives IN (), which SQLite accepts and which matches
     * nothing.
     */
    public override suspend fun getContactsByTags(tags: List<String>): List<Contact> {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT * FROM contacts WHERE tag IN (")
        val _inputSize: Int = tags.size
        // appendPlaceholders writes one comma-separated question mark per element, so the
        // placeholder count equals tags.size. A very long list can exceed SQLite's limit on bound
        // parameters and fail when the statement is prepared.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        // The SQL string is fixed before the block runs, so the tags list must keep the same size
        // until the binding loop below has run.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // _argIndex advances once per tag, filling placeholders left to right. Duplicate
                // tags bind duplicate values, but each row is still returned once, since IN
                // matches a row at most once.
                for (_item: String in tags) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
                val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
                val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
                val _columnIndexOfCallDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "callDurationSeconds")
                val _columnIndexOfLastDialedAt: Int = getColumnIndexOrThrow(_stmt, "lastDialedAt")
                val _columnIndexOfSmsSentContent: Int = getColumnIndexOrThrow(_stmt, "smsSentContent")
                val _columnIndexOfSmsSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "smsSentTimestamp")
                val _result: MutableList<Contact> = mutableListOf()
                // Matching rows from any list come back in no particular order, since the query
                // has no ORDER BY.
                while (_stmt.step()) {
                    val _item_1: Contact
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpListId: Long
                    _tmpListId = _stmt.getLong(_columnIndexOfListId)
                    val _tmpListName: String
                    _tmpListName = _stmt.getText(_columnIndexOfListName)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhoneNumber: String
                    _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
                    val _tmpOrderIndex: Int
                    _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpTag: String?
                    if (_stmt.isNull(_columnIndexOfTag)) {
                        _tmpTag = null
                    } else {
                        _tmpTag = _stmt.getText(_columnIndexOfTag)
                    }
                    val _tmpCallDurationSeconds: Long
                    _tmpCallDurationSeconds = _stmt.getLong(_columnIndexOfCallDurationSeconds)
                    val _tmpLastDialedAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastDialedAt)) {
                        _tmpLastDialedAt = null
                    } else {
                        _tmpLastDialedAt = _stmt.getLong(_columnIndexOfLastDialedAt)
                    }
                    val _tmpSmsSentContent: String?
                    if (_stmt.isNull(_columnIndexOfSmsSentContent)) {
                        _tmpSmsSentContent = null
                    } else {
                        _tmpSmsSentContent = _stmt.getText(_columnIndexOfSmsSentContent)
                    }
                    val _tmpSmsSentTimestamp: Long?
                    if (_stmt.isNull(_columnIndexOfSmsSentTimestamp)) {
                        _tmpSmsSentTimestamp = null
                    } else {
                        _tmpSmsSentTimestamp = _stmt.getLong(_columnIndexOfSmsSentTimestamp)
                    }
                    _item_1 =
                        Contact(_tmpId,_tmpListId,_tmpListName,_tmpName,_tmpPhoneNumber,_tmpOrderIndex,_tmpStatus,_tmpTag,_tmpCallDurationSeconds,_tmpLastDialedAt,_tmpSmsSentContent,_tmpSmsSentTimestamp)
                    _result.add(_item_1)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns every contact across all lists whose tag is neither NULL nor the empty string. There
     * is no ORDER BY, so row order is not fixed.
     */
    public override suspend fun getAllTaggedContacts(): List<Contact> {
        val _sql: String = "SELECT * FROM contacts WHERE tag IS NOT NULL AND tag != ''"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
                val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
                val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
                val _columnIndexOfCallDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "callDurationSeconds")
                val _columnIndexOfLastDialedAt: Int = getColumnIndexOrThrow(_stmt, "lastDialedAt")
                val _columnIndexOfSmsSentContent: Int = getColumnIndexOrThrow(_stmt, "smsSentContent")
                val _columnIndexOfSmsSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "smsSentTimestamp")
                val _result: MutableList<Contact> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Contact
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpListId: Long
                    _tmpListId = _stmt.getLong(_columnIndexOfListId)
                    val _tmpListName: String
                    _tmpListName = _stmt.getText(_columnIndexOfListName)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhoneNumber: String
                    _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
                    val _tmpOrderIndex: Int
                    _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpTag: String?
                    if (_stmt.isNull(_columnIndexOfTag)) {
                        _tmpTag = null
                    } else {
                        _tmpTag = _stmt.getText(_columnIndexOfTag)
                    }
                    val _tmpCallDurationSeconds: Long
                    _tmpCallDurationSeconds = _stmt.getLong(_columnIndexOfCallDurationSeconds)
                    val _tmpLastDialedAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastDialedAt)) {
                        _tmpLastDialedAt = null
                    } else {
                        _tmpLastDialedAt = _stmt.getLong(_columnIndexOfLastDialedAt)
                    }
                    val _tmpSmsSentContent: String?
                    if (_stmt.isNull(_columnIndexOfSmsSentContent)) {
                        _tmpSmsSentContent = null
                    } else {
                        _tmpSmsSentContent = _stmt.getText(_columnIndexOfSmsSentContent)
                    }
                    val _tmpSmsSentTimestamp: Long?
                    if (_stmt.isNull(_columnIndexOfSmsSentTimestamp)) {
                        _tmpSmsSentTimestamp = null
                    } else {
                        _tmpSmsSentTimestamp = _stmt.getLong(_columnIndexOfSmsSentTimestamp)
                    }
                    _item =
                        Contact(_tmpId,_tmpListId,_tmpListName,_tmpName,_tmpPhoneNumber,_tmpOrderIndex,_tmpStatus,_tmpTag,_tmpCallDurationSeconds,_tmpLastDialedAt,_tmpSmsSentContent,_tmpSmsSentTimestamp)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Lists each non-empty tag once, drawn from all lists, in no fixed order. Column 0 is the only
     * selected column, tag, and the WHERE clause excludes NULL, so getText is never handed a NULL
     * value.
     */
    public override suspend fun getDistinctTags(): List<String> {
        val _sql: String = "SELECT DISTINCT tag FROM contacts WHERE tag IS NOT NULL AND tag != ''"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the list row with this id; the statement itself only touches contact_lists. Contacts
     * carrying this listId are removed by deleteContactsByListId. The two calls run in separate
     * transactions, so if the second fails the first stays committed.
     */
    public override suspend fun deleteListById(listId: Long): Unit {
        val _sql: String = "DELETE FROM contact_lists WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, listId)
                // A DELETE returns no rows, so one step executes it. An id that matches nothing
                // deletes nothing and raises no error.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every contact of one list in a single statement. Collectors of getContactsForList
     * for that list then receive an empty list.
     */
    public override suspend fun deleteContactsByListId(listId: Long): Unit {
        val _sql: String = "DELETE FROM contacts WHERE listId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, listId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Puts every contact of the list back to PENDING, with tag NULL, duration 0 and lastDialedAt
     * NULL, while name, number, orderIndex and the SMS fields are kept. The list's own
     * completedContacts and lastDialedIndex are not changed here; updateListProgress sets them.
     * Afterwards getNextPendingContact returns the lowest orderIndex again and
     * getLastHandledContact returns null.
     */
    public override suspend fun resetListContacts(listId: Long): Unit {
        val _sql: String =
                "UPDATE contacts SET status = 'PENDING', tag = null, callDurationSeconds = 0, lastDialedAt = null WHERE listId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, listId)
                // One step runs the UPDATE over all matching rows at once, inside the write
                // transaction opened by performSuspending.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Writes only the completed count and the last index for one list; totalContacts, name and
     * createdAt keep their stored values. An unknown listId changes no row.
     */
    public override suspend fun updateListProgress(
        listId: Long,
        completed: Int,
        lastIndex: Int,
    ): Unit {
        val _sql: String =
                "UPDATE contact_lists SET completedContacts = ?, lastDialedIndex = ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // Arguments are bound by explicit position, in the order the placeholders appear:
                // completed to 1, lastIndex to 2 and listId to 3 for the WHERE clause. For listId
                // 7, completed 4 and lastIndex 5, the statement becomes SET completedContacts = 4,
                // lastDialedIndex = 5 WHERE id = 7.
                _stmt.bindLong(_argIndex, completed.toLong())
                _argIndex = 2
                _stmt.bindLong(_argIndex, lastIndex.toLong())
                _argIndex = 3
                _stmt.bindLong(_argIndex, listId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reports the converter classes this DAO relies on. Every column here is bound and read as a
     * Long or a String directly, so the list is empty.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
