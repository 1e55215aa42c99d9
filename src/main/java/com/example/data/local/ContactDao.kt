/*
 * Declares Room queries over the contact_lists and contacts tables. The Flow queries emit again
 * when their table changes, and the suspend ones run once per call. A list's progress is tracked
 * through contact status. resetListContacts puts every contact in a list back to PENDING, and
 * getNextPendingContact picks the lowest pending id. The two count queries give the total and the
 * handled numbers.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.Contact
import com.example.data.model.ContactList
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    @Query("SELECT * FROM contact_lists ORDER BY createdAt DESC")
    fun getAllLists(): Flow<List<ContactList>>

    /**
     * Returns null when no list has this id.
     */
    @Query("SELECT * FROM contact_lists WHERE id = :listId")
    suspend fun getListById(listId: Long): ContactList?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertList(contactList: ContactList): Long

    @Update
    suspend fun updateList(contactList: ContactList)

    /**
     * The query deletes only from contact_lists; deleteContactsByListId removes a list's contacts.
     */
    @Query("DELETE FROM contact_lists WHERE id = :listId")
    suspend fun deleteListById(listId: Long)

    /**
     * Writes just these two columns and leaves the rest of the row unchanged.
     */
    @Query("UPDATE contact_lists SET completedUploads = :completed, lastProcessedContactIndex = :lastIndex WHERE id = :listId")
    suspend fun updateListProgress(listId: Long, completed: Int, lastIndex: Int)

    @Query("SELECT * FROM contacts WHERE listId = :listId ORDER BY id ASC")
    fun getContactsForList(listId: Long): Flow<List<Contact>>

    /**
     * One-shot version of getContactsForList, with the same filter and order.
     */
    @Query("SELECT * FROM contacts WHERE listId = :listId ORDER BY id ASC")
    suspend fun getContactsForListSync(listId: Long): List<Contact>

    @Query("SELECT * FROM contacts WHERE id = :contactId LIMIT 1")
    suspend fun getContactById(contactId: Long): Contact?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContacts(contacts: List<Contact>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContact(contact: Contact): Long

    @Update
    suspend fun updateContact(contact: Contact)

    /**
     * Also clears calledByAgentId, so no contact keeps the agent from a previous pass.
     */
    @Query("UPDATE contacts SET status = 'PENDING', calledByAgentId = NULL WHERE listId = :listId")
    suspend fun resetListContacts(listId: Long)

    @Query("DELETE FROM contacts WHERE listId = :listId")
    suspend fun deleteContactsByListId(listId: Long)

    /**
     * Returns the lowest id among PENDING rows of the list, or null when none are left.
     */
    @Query("SELECT * FROM contacts WHERE status = 'PENDING' AND listId = :listId ORDER BY id ASC LIMIT 1")
    suspend fun getNextPendingContact(listId: Long): Contact?

    @Query("SELECT * FROM contacts WHERE status IN ('COMPLETED', 'NO_ANSWER', 'FAILED') AND listId = :listId ORDER BY id DESC LIMIT 1")
    suspend fun getLastHandledContact(listId: Long): Contact?

    @Query("SELECT DISTINCT tag FROM contacts WHERE tag IS NOT NULL ORDER BY tag ASC")
    suspend fun getDistinctTags(): List<String>

    @Query("SELECT * FROM contacts WHERE tag = :tag ORDER BY id ASC")
    suspend fun getContactsByTag(tag: String): List<Contact>

    @Query("SELECT * FROM contacts WHERE tag IN (:tags) ORDER BY id ASC")
    suspend fun getContactsByTags(tags: List<String>): List<Contact>

    /**
     * Rows with a NULL tag are left out.
     */
    @Query("SELECT * FROM contacts WHERE tag IS NOT NULL ORDER BY id ASC")
    suspend fun getAllTaggedContacts(): List<Contact>

    @Query("SELECT COUNT(*) FROM contacts WHERE listId = :listId")
    suspend fun getTotalContactsCount(listId: Long): Int

    /**
     * Counts the same three statuses that getLastHandledContact looks for; for example, with 4 of
     * 10 contacts handled this returns 4 and getTotalContactsCount returns 10.
     */
    @Query("SELECT COUNT(*) FROM contacts WHERE listId = :listId AND status IN ('COMPLETED', 'NO_ANSWER', 'FAILED')")
    suspend fun getCompletedContactsCount(listId: Long): Int
}
