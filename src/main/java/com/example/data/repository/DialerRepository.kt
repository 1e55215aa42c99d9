/*
 * Coordinates the dialer's stored data and side effects: contact lists and their contacts,
 * per-call outcomes, SMS templates and call logs, reached through three DAOs plus agent
 * preferences. Every suspend method runs its work on Dispatchers.IO, while the three public flows
 * and getContactsForList hand DAO streams straight through. Each call-handling method records
 * progress in the same order: the contact row's status first, then the list counters via
 * updateListProgress, then the stopped-position checkpoint in preferences. recordCallEnd chains
 * the steps: an optional templated SMS, marking the contact completed, updating progress,
 * inserting a local log row and an optional webhook post whose result is written back to that log.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.local.AgentPreferences
import com.example.data.local.CallLogDao
import com.example.data.local.ContactDao
import com.example.data.local.SmsTemplateDao
import com.example.data.model.CallActivityLog
import com.example.data.model.Contact
import com.example.data.model.ContactList
import com.example.data.model.SmsTemplate
import com.example.data.network.DiscordWebhookClient
import com.example.util.ParsedContact
import com.example.util.SmsHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * discordClient falls back to a freshly built client when none is passed in, so webhook traffic
 * can be swapped out by injecting a different instance.
 */
class DialerRepository(
    private val contactDao: ContactDao,
    private val callLogDao: CallLogDao,
    private val smsTemplateDao: SmsTemplateDao,
    private val agentPreferences: AgentPreferences,
    private val discordClient: DiscordWebhookClient = DiscordWebhookClient()
) {

    /**
     * These flows are obtained once when the repository is built; collectors receive whatever the
     * DAO streams emit.
     */
    val allLists: Flow<List<ContactList>> = contactDao.getAllLists()
    val allLogs: Flow<List<CallActivityLog>> = callLogDao.getAllLogs()
    val allTemplates: Flow<List<SmsTemplate>> = smsTemplateDao.getAllTemplates()

    // -------------------------------------------------------------------------
    // CONTACT LIST
    // -------------------------------------------------------------------------
    suspend fun createContactList(name: String, parsedContacts: List<ParsedContact>): Long {
        return withContext(Dispatchers.IO) {
            // Empty or whitespace-only names become "Contacts List", and that same name is copied
            // onto every contact so each contact's listName matches the list row.
            val listName = name.ifBlank { "Contacts List" }
            val list = ContactList(
                name = listName,
                totalContacts = parsedContacts.size
            )
            // The list must be inserted first because its generated id is needed as the contacts'
            // listId.
            val listId = contactDao.insertList(list)

            // orderIndex follows input order from 0, so three parsed rows get 0, 1 and 2, and
            // every contact starts PENDING.
            val contacts = parsedContacts.mapIndexed { index, parsed ->
                Contact(
                    listId = listId,
                    listName = listName,
                    name = parsed.name,
                    phoneNumber = parsed.phoneNumber,
                    orderIndex = index,
                    status = "PENDING"
                )
            }
            contactDao.insertContacts(contacts)
            listId
        }
    }

    suspend fun addSingleContact(listId: Long, name: String, phoneNumber: String): Long {
        return withContext(Dispatchers.IO) {
            // Returns -1 without inserting anything when the list does not exist, so callers must
            // treat -1 as failure.
            val list = contactDao.getListById(listId) ?: return@withContext -1L
            // Using the current count as orderIndex places the contact last only while existing
            // indices run from 0 to count-1; a list of 5 contacts at indices 0 to 4 gives the new
            // one index 5.
            val currentTotal = contactDao.getTotalContactsCount(listId)

            val newContact = Contact(
                listId = listId,
                listName = list.name,
                name = name.ifBlank { "Unknown" },
                phoneNumber = phoneNumber.trim(),
                orderIndex = currentTotal,
                status = "PENDING"
            )
            val id = contactDao.insertContact(newContact)

            // Update list count
            val newTotal = contactDao.getTotalContactsCount(listId)
            val completed = contactDao.getCompletedContactsCount(listId)
            contactDao.updateList(
                list.copy(totalContacts = newTotal, completedContacts = completed)
            )
            id
        }
    }

    suspend fun getListById(listId: Long): ContactList? {
        return withContext(Dispatchers.IO) {
            contactDao.getListById(listId)
        }
    }

    fun getContactsForList(listId: Long): Flow<List<Contact>> {
        return contactDao.getContactsForList(listId)
    }

    suspend fun getNextPendingContact(listId: Long): Contact? {
        return withContext(Dispatchers.IO) {
            contactDao.getNextPendingContact(listId)
        }
    }

    suspend fun getLastHandledContact(listId: Long): Contact? {
        return withContext(Dispatchers.IO) {
            contactDao.getLastHandledContact(listId)
        }
    }

    suspend fun deleteList(listId: Long) {
        withContext(Dispatchers.IO) {
            // Contacts are removed before their list row, so no contact is left pointing at a list
            // that no longer exists.
            contactDao.deleteContactsByListId(listId)
            contactDao.deleteListById(listId)
        }
    }

    suspend fun resetListProgress(listId: Long) {
        withContext(Dispatchers.IO) {
            // Contacts are reset, the list's completed count and lastIndex go back to 0, and the
            // checkpoint returns to index 0 with blank contact fields.
            contactDao.resetListContacts(listId)
            contactDao.updateListProgress(listId, completed = 0, lastIndex = 0)
            agentPreferences.recordStoppedPosition(0, "", "")
        }
    }

    // -------------------------------------------------------------------------
    // SKIP CONTACT
    // -------------------------------------------------------------------------
    suspend fun skipContact(contact: Contact) {
        withContext(Dispatchers.IO) {
            // A skipped contact gets a dial time but no tag or duration. Whether SKIPPED is
            // counted as completed is decided by the DAO count query read just after.
            val updated = contact.copy(
                status = "SKIPPED",
                lastDialedAt = System.currentTimeMillis()
            )
            contactDao.updateContact(updated)
            val completed = contactDao.getCompletedContactsCount(contact.listId)
            // The next position is orderIndex + 1, so skipping the contact at index 4 records 5 in
            // both the list row and preferences.
            contactDao.updateListProgress(contact.listId, completed, contact.orderIndex + 1)
            agentPreferences.recordStoppedPosition(contact.orderIndex + 1, contact.name, contact.phoneNumber)
        }
    }

    // -------------------------------------------------------------------------
    // COMPLETE CALL (SMS AUTOMATION + WEBHOOK LOG DISPATCHER)
    // -------------------------------------------------------------------------
    suspend fun recordCallEnd(
        context: Context,
        contact: Contact,
        durationSeconds: Long,
        tag: String,
        sendSms: Boolean = true
    ): CallActivityLog {
        return withContext(Dispatchers.IO) {
            val session = agentPreferences.getSavedSession()
            // With no saved session the call is logged as agent 1 "Agent 1" with a blank number
            // and a blank webhook URL, and the blank URL skips step 4.
            val agentId = session?.agentId ?: 1
            val agentName = session?.agentName ?: "Agent 1"
            val agentNumber = session?.agentNumber ?: ""
            val webhookUrl = session?.webhookUrl ?: ""

            val deviceModel = agentPreferences.getDeviceModel()

            // 1. Send Automated SMS
            var renderedSmsBody = ""
            var smsWasSent = false

            // An SMS is attempted only when both the caller's flag and the preference are on. A
            // tag-specific template is preferred over the default; if neither exists, nothing is
            // sent and the body stays empty.
            if (sendSms && agentPreferences.getAutoSendSmsEnabled()) {
                val template = smsTemplateDao.getTemplateForTag(tag)
                    ?: smsTemplateDao.getDefaultTemplate()

                if (template != null) {
                    renderedSmsBody = template.render(
                        contactName = contact.name,
                        contactNumber = contact.phoneNumber,
                        agentName = agentName,
                        agentNumber = agentNumber,
                        listName = contact.listName,
                        tag = tag
                    )
                    // The rendered body is kept even if sending fails. Only smsSentTimestamp depends on
                    // whether the send went through.
                    smsWasSent = SmsHelper.sendSms(context, contact.phoneNumber, renderedSmsBody)
                }
            }

            // 2. Update Contact status
            val updatedContact = contact.copy(
                status = "COMPLETED",
                tag = tag,
                callDurationSeconds = durationSeconds,
                lastDialedAt = System.currentTimeMillis(),
                smsSentContent = renderedSmsBody.ifBlank { null },
                smsSentTimestamp = if (smsWasSent) System.currentTimeMillis() else null
            )
            // The contact is marked COMPLETED whatever the SMS outcome. smsSentContent becomes
            // null when nothing was rendered.
            contactDao.updateContact(updatedContact)

            // Update list progress
            val completedCount = contactDao.getCompletedContactsCount(contact.listId)
            val nextIndex = contact.orderIndex + 1
            contactDao.updateListProgress(contact.listId, completedCount, nextIndex)

            // Save progress checkpoint
            agentPreferences.recordStoppedPosition(nextIndex, contact.name, contact.phoneNumber)

            // 3. Create local CallActivityLog
            val log = CallActivityLog(
                contactId = contact.id,
                contactName = contact.name,
                contactNumber = contact.phoneNumber,
                listName = contact.listName,
                agentId = agentId,
                agentName = agentName,
                agentNumber = agentNumber,
                deviceModel = deviceModel,
                tag = tag,
                callDurationSeconds = durationSeconds,
                timestamp = System.currentTimeMillis(),
                smsSentContent = renderedSmsBody,
                isSmsDelivered = smsWasSent,
                discordSyncStatus = "PENDING"
            )
            // The id returned by insertLog is copied in so the later updateLog targets this row.
            // The log keeps renderedSmsBody as an empty string, not null, when no SMS was
            // rendered.
            var savedLog = log.copy(id = callLogDao.insertLog(log))

            // 4. Send to Discord Webhook
            if (webhookUrl.isNotBlank()) {
                val success = discordClient.sendCallCompletedLog(webhookUrl, savedLog)
                val finalStatus = if (success) "SENT" else "FAILED"
                callLogDao.updateLog(savedLog.copy(discordSyncStatus = finalStatus))
                savedLog = savedLog.copy(discordSyncStatus = finalStatus)
            }

            savedLog
        }
    }

    suspend fun testDiscordWebhook(): Boolean {
        return withContext(Dispatchers.IO) {
            // Returns false without any network call when no session is saved.
            val session = agentPreferences.getSavedSession() ?: return@withContext false
            discordClient.testWebhook(session.webhookUrl, session.agentName)
        }
    }

    // -------------------------------------------------------------------------
    // SMS TEMPLATE CONFIG
    // -------------------------------------------------------------------------
    suspend fun insertTemplate(template: SmsTemplate): Long {
        return withContext(Dispatchers.IO) {
            // Existing default flags are cleared before the write, so earlier defaults do not stay
            // flagged beside this one.
            if (template.isDefault) {
                smsTemplateDao.clearDefaultFlags()
            }
            smsTemplateDao.insertTemplate(template)
        }
    }

    suspend fun updateTemplate(template: SmsTemplate) {
        withContext(Dispatchers.IO) {
            if (template.isDefault) {
                smsTemplateDao.clearDefaultFlags()
            }
            smsTemplateDao.updateTemplate(template)
        }
    }

    suspend fun deleteTemplate(id: Long) {
        withContext(Dispatchers.IO) {
            smsTemplateDao.deleteTemplateById(id)
        }
    }

    suspend fun setDefaultTemplate(id: Long) {
        withContext(Dispatchers.IO) {
            // The order matters: clearing after setting would also clear the template just chosen.
            smsTemplateDao.clearDefaultFlags()
            smsTemplateDao.setDefaultTemplate(id)
        }
    }

    suspend fun clearAllLogs() {
        withContext(Dispatchers.IO) {
            callLogDao.clearAllLogs()
        }
    }

    suspend fun updateLog(log: CallActivityLog) {
        withContext(Dispatchers.IO) {
            callLogDao.updateLog(log)
        }
    }

    // Helper: Get dial status tags counting
    suspend fun getTagCounts(): Map<String, Int> {
        return withContext(Dispatchers.IO) {
            val all = contactDao.getAllTaggedContacts()
            // Null and blank tags are merged under one blank key, which is then dropped. For
            // example, tags A, A, null and B give A=2 and B=1.
            all.groupBy { it.tag ?: "" }.filter { it.key.isNotBlank() }.mapValues { it.value.size }
        }
    }

    // -------------------------------------------------------------------------
    // RETARGETING CAMPAIGN ENGINE
    // -------------------------------------------------------------------------
    suspend fun createRetargetingCampaign(tag: String, customCampaignName: String? = null): Long {
        return withContext(Dispatchers.IO) {
            val matching = contactDao.getContactsByTag(tag)
            // No list is created when no contact carries the tag, and -1 signals that case.
            if (matching.isEmpty()) {
                return@withContext -1L
            }

            val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            val firstMatch = matching.firstOrNull()
            // The name part is taken from the first match, cut to 20 characters and trimmed, or
            // "Leads" when blank. Tag "Callback" with first contact "Sam" gives
            // "[Callback]_[Sam]_[<today as yyyy-MM-dd>]", dated in the device's locale.
            val namePart = firstMatch?.name?.take(20)?.trim()?.ifBlank { "Leads" } ?: "Leads"

            val defaultListName = "[$tag]_[${namePart}]_[$todayStr]"
            // A custom name is used unless it is null or blank.
            val activeListName = customCampaignName?.ifBlank { defaultListName } ?: defaultListName

            // Create ContactList
            val list = ContactList(
                name = activeListName,
                totalContacts = matching.size
            )
            val listId = contactDao.insertList(list)

            // Map matching contacts to a brand-new ordered list
            val contacts = matching.mapIndexed { index, c ->
                Contact(
                    listId = listId,
                    listName = activeListName,
                    name = c.name,
                    phoneNumber = c.phoneNumber,
                    orderIndex = index,
                    status = "PENDING",
                    tag = null,
                    callDurationSeconds = 0,
                    lastDialedAt = null,
                    smsSentContent = null,
                    smsSentTimestamp = null
                )
            }
            contactDao.insertContacts(contacts)
            listId
        }
    }
}
