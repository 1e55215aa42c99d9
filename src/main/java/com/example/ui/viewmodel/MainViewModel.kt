/*
 * Connects the dialer UI to three backends: DialerRepository for lists, contacts, logs and
 * templates; AgentPreferences for login, list selection, demo call counts and settings; and
 * AutoDialerService, whose StateFlows are passed straight through and which takes its commands as
 * Intents. Repository flows become StateFlows through stateIn, and the selected list id drives the
 * contact flow through flatMapLatest. Actions that change data run in viewModelScope and then call
 * refreshPendingContact, which reloads the next pending and last handled contacts of the selected
 * list. Demo-limit checks guard starting, resuming and manual redialing, and raise
 * showPremiumUpgradeDialog instead of calling.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.local.AgentPreferences
import com.example.data.model.AccountTier
import com.example.data.model.ActiveAgentSession
import com.example.data.model.AgentConstants
import com.example.data.model.CallActivityLog
import com.example.data.model.Contact
import com.example.data.model.ContactList
import com.example.data.model.SmsTemplate
import com.example.data.repository.DialerRepository
import com.example.service.AutoDialerService
import com.example.util.DeviceUtils
import com.example.util.ParsedContact
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Settings that must outlive the process sit in agentPreferences; the in-memory flows below are
 * seeded from it once, at construction.
 */
class MainViewModel(
    private val repository: DialerRepository,
    private val agentPreferences: AgentPreferences
) : ViewModel() {

    // ==========================================
    // 1. AGENT AUTHENTICATION & CONFIGURATION
    // ==========================================
    val agentSession: StateFlow<ActiveAgentSession?> = agentPreferences.agentSessionFlow

    /**
     * Success depends only on AgentConstants.findByPassword finding a config; on null it returns
     * false and saves nothing. On a match the login is always saved as PREMIUM with the username
     * "Agent <agentId>", and the phone number is stored exactly as given.
     */
    fun loginAgent(password: String, phoneNumber: String): Boolean {
        val config = AgentConstants.findByPassword(password) ?: return false
        agentPreferences.saveAgentLogin(
            config = config,
            agentPhoneNumber = phoneNumber,
            tier = AccountTier.PREMIUM,
            username = "Agent ${config.agentId}"
        )
        return true
    }

    /**
     * Authenticates through LicenseManager and saves the agent login on success.
     */
    fun authenticateAgent(
        username: String, 
        password: String, 
        phoneNumber: String,
        context: android.content.Context
    ): com.example.data.model.LoginResult {
        // Only a Success result is saved. Any other LoginResult is returned to the caller
        // unchanged, and the stored session stays as it was.
        val result = com.example.data.model.LicenseManager.authenticate(
            context, agentPreferences, username, password
        )
        if (result is com.example.data.model.LoginResult.Success) {
            // Unlike loginAgent, this stores the tier, username and device id reported by the
            // authentication result.
            agentPreferences.saveAgentLogin(
                config = result.agentConfig,
                agentPhoneNumber = phoneNumber,
                tier = result.tier,
                username = result.username,
                deviceId = result.deviceId
            )
        }
        return result
    }

    /**
     * Values are passed to preferences without any checking.
     */
    fun updateAgent(name: String, phoneNumber: String, webhook: String) {
        agentPreferences.updateAgentDetails(name, phoneNumber, webhook)
    }

    fun logout() {
        agentPreferences.logout()
    }


    // ==========================================
    // BOTTOM TAB NAVIGATION STATES
    // ==========================================
    val currentTab = MutableStateFlow(AppTab.DIALER)

    /**
     * WhileSubscribed(5000) keeps the repository query alive for 5 s after the last collector
     * leaves, so a short UI recreation does not restart it. The value is an empty list until the
     * first emission.
     */
    val allLists: StateFlow<List<ContactList>> =
        repository.allLists.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val allLogs: StateFlow<List<CallActivityLog>> =
        repository.allLogs.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val allTemplates: StateFlow<List<SmsTemplate>> =
        repository.allTemplates.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ==========================================
    // SELECTED CAMPAIGN / LIST STATES
    // ==========================================
    private val _selectedListId = MutableStateFlow<Long>(agentPreferences.getActiveListId())
    /**
     * The id is seeded from the saved active list. Any id <= 0 means no list is selected, and
     * deleteList uses -1 for this.
     */
    val selectedListId: StateFlow<Long> = _selectedListId.asStateFlow()

    /**
     * flatMapLatest cancels the previous list's contact flow when the id changes, so contacts from
     * an older list are never emitted after a switch. Ids <= 0 map to an empty list.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val selectedListContacts: StateFlow<List<Contact>> = _selectedListId
        .flatMapLatest { id ->
            if (id > 0L) {
                repository.getContactsForList(id)
            } else {
                flowOf(emptyList())
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ==========================================
    // DIALING PLAYBOOK STATES
    // ==========================================
    private val _nextPendingContact = MutableStateFlow<Contact?>(null)
    /**
     * Only refreshPendingContact fills this. It stays null until a refresh for a list with id > 0
     * completes.
     */
    val nextPendingContact: StateFlow<Contact?> = _nextPendingContact.asStateFlow()

    private val _lastHandledContact = MutableStateFlow<Contact?>(null)
    val lastHandledContact: StateFlow<Contact?> = _lastHandledContact.asStateFlow()

    /**
     * These flows are owned by AutoDialerService; this class only reads them and steers the
     * service through Intents.
     */
    val isServiceRunning: StateFlow<Boolean> = AutoDialerService.isRunning
    val isServicePaused: StateFlow<Boolean> = AutoDialerService.isPaused
    val currentDialingContact: StateFlow<Contact?> = AutoDialerService.currentContact
    val countdownRemaining: StateFlow<Int> = AutoDialerService.countdownRemaining
    val pendingTagContact: StateFlow<Contact?> = AutoDialerService.pendingTagContact
    val lastCallDuration: StateFlow<Long> = AutoDialerService.lastCallDuration

    // DEMO ENFORCEMENT STATE
    val isServiceDemoLimit: StateFlow<Boolean> = AutoDialerService.demoLimitReached
    val demoCallsCount: StateFlow<Int> = agentPreferences.demoCallsFlow

    fun isDemoAccount(): Boolean = agentPreferences.isDemoAccount()
    fun isDemoLimitReached(): Boolean = agentPreferences.isDemoLimitReached()

    /**
     * Opens WhatsApp with an upgrade request that includes the current Device ID.
     */
    fun openWhatsAppUpgrade(context: Context, customMsg: String? = null) {
        // A non-null customMsg replaces the whole default text. The default text includes the
        // device id and the saved username, or "Demo" when there is no session.
        val deviceId = DeviceUtils.getDeviceId(context)
        val finalMsg = customMsg ?: run {
            val username = agentPreferences.getSavedSession()?.username ?: "Demo"
            "Hello! I am using Auto Dialer. I want to buy Full Premium Version Access for my device.\n" +
            "Device ID: $deviceId\n" +
            "Account: $username"
        }
        DeviceUtils.openWhatsApp(context, message = finalMsg)
    }

    /**
     * This is set to true by openUpgradeDialog and by the demo checks in startOrResumeDialer,
     * resumeDialer and manualRedial.
     */
    val showPremiumUpgradeDialog = MutableStateFlow(false)
    fun dismissUpgradeDialog() {
        showPremiumUpgradeDialog.value = false
        // Dismissing also clears the service's demo-limit flag, so isServiceDemoLimit drops back
        // together with the dialog.
        AutoDialerService.clearDemoLimitReached()
    }
    fun openUpgradeDialog() {
        showPremiumUpgradeDialog.value = true
    }

    // ==========================================
    // AUTO SMS & DELAY STATES
    // ==========================================
    private val _autoSmsEnabled = MutableStateFlow<Boolean>(agentPreferences.getAutoSendSmsEnabled())
    /**
     * toggleAutoSms updates this flow and preferences together, so the two stay equal during the
     * ViewModel's lifetime.
     */
    val autoSmsEnabled: StateFlow<Boolean> = _autoSmsEnabled.asStateFlow()

    private val _delaySeconds = MutableStateFlow<Int>(agentPreferences.getDelaySeconds())
    val delaySeconds: StateFlow<Int> = _delaySeconds.asStateFlow()

    // ==========================================
    // WEBHOOK TEST STATES
    // ==========================================
    private val _webhookTestResult = MutableStateFlow<String?>(null)
    val webhookTestResult: StateFlow<String?> = _webhookTestResult.asStateFlow()

    /**
     * This loads the panel for the list restored from preferences. It must follow the declarations
     * of _selectedListId, _nextPendingContact and _lastHandledContact, because property
     * initializers and init blocks run in source order.
     */
    init {
        refreshPendingContact()
    }

    /**
     * Set selected campaign list ID and reload the pending contacts.
     */
    fun setSelectedList(listId: Long) {
        // The order matters. The flow is updated first so flatMapLatest switches lists, then the
        // id is persisted, and then refreshPendingContact reads _selectedListId.value, which must
        // already hold the new id.
        _selectedListId.value = listId
        agentPreferences.setActiveListId(listId)
        refreshPendingContact()
    }

    fun refreshPendingContact() {
        // The refresh always uses the current selection, whatever list an action touched. With id
        // <= 0 nothing is launched and the previous contacts remain, so deleteList clears them
        // itself.
        val listId = _selectedListId.value
        if (listId > 0L) {
            viewModelScope.launch {
                _nextPendingContact.value = repository.getNextPendingContact(listId)
                _lastHandledContact.value = repository.getLastHandledContact(listId)
            }
        }
    }

    /**
     * Creates a new list from the parsed contacts and selects it.
     */
    fun importContacts(name: String, parsedContacts: List<ParsedContact>) {
        viewModelScope.launch {
            // The list is selected only after createContactList returns its id, so the refresh
            // queries a list that already holds the contacts.
            val newListId = repository.createContactList(name, parsedContacts)
            setSelectedList(newListId)
        }
    }

    /**
     * Adds a single contact to the given list.
     */
    fun addManualContact(listId: Long, name: String, number: String) {
        viewModelScope.launch {
            // The refresh reads the selected list, so the panel changes only when listId is the
            // selected one.
            repository.addSingleContact(listId, name, number)
            refreshPendingContact()
        }
    }

    /**
     * Deletes a list; if it was the selected one, the selection and panel state are cleared.
     */
    fun deleteList(listId: Long) {
        viewModelScope.launch {
            repository.deleteList(listId)
            // Selection is cleared only when the deleted list was the selected one. Setting -1
            // makes selectedListContacts emit an empty list through the id > 0 check.
            if (_selectedListId.value == listId) {
                _selectedListId.value = -1L
                agentPreferences.setActiveListId(-1L)
                _nextPendingContact.value = null
                _lastHandledContact.value = null
            }
        }
    }

    /**
     * Resets the dialing progress of a list.
     */
    fun resetList(listId: Long) {
        viewModelScope.launch {
            // Progress is reset before the refresh, so the next pending contact reflects the reset
            // list.
            repository.resetListProgress(listId)
            refreshPendingContact()
        }
    }

    /**
     * Starts the dialer service for a list.
     * DEMO ENFORCEMENT: shows the Premium upgrade prompt when trial calls are exhausted.
     */
    fun startOrResumeDialer(context: Context, listId: Long = _selectedListId.value) {
        // Enforce Demo Account Expiration Upgrade Popup!
        if (agentPreferences.isDemoLimitReached()) {
            // The demo check runs before the list id is validated, so the prompt appears even when
            // no list is selected.
            showPremiumUpgradeDialog.value = true
            return
        }

        // listId defaults to the selection at call time. An id <= 0 returns without starting
        // anything.
        if (listId <= 0L) return
        // This persists the active list but does not change _selectedListId; callers that pass
        // another id, such as createRetargetingCampaign, select it first.
        agentPreferences.setActiveListId(listId)
        val intent = Intent(context, AutoDialerService::class.java).apply {
            action = AutoDialerService.ACTION_START
            putExtra(AutoDialerService.EXTRA_LIST_ID, listId)
        }
        // On API 26+ the service is started in the foreground. If that throws, one plain
        // startService attempt follows, and any further failure is only logged.
        try {
            // Falls back to a plain startService() if the foreground start fails.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (t: Throwable) {
            Log.e("MainViewModel", "Failed startForegroundService, trying startService fallback", t)
            try { context.startService(intent) } catch (t2: Throwable) {
                Log.e("MainViewModel", "Fallback startService failed", t2)
            }
        }
        refreshPendingContact()
    }

    /** Temporarily halts outgoing calls. */
    fun pauseDialer(context: Context) {
        // Pausing has no demo check and never needs a foreground start, so plain startService is
        // used.
        val intent = Intent(context, AutoDialerService::class.java).apply {
            action = AutoDialerService.ACTION_PAUSE
        }
        try { context.startService(intent) } catch (t: Throwable) {
            Log.e("MainViewModel", "Could not send pause action to service", t)
        }
    }

    /** Resumes queued outgoing dialing loops. */
    fun resumeDialer(context: Context) {
        // Enforce Demo Account Expiration Upgrade Popup!
        if (agentPreferences.isDemoLimitReached()) {
            showPremiumUpgradeDialog.value = true
            return
        }

        val intent = Intent(context, AutoDialerService::class.java).apply {
            action = AutoDialerService.ACTION_RESUME
        }
        try {
            // Same start pattern as startOrResumeDialer, but with no list id extra, so the service
            // resumes with the list it already holds.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (t: Throwable) {
            Log.e("MainViewModel", "Could not resume dialer via foreground service, falling back", t)
            try { context.startService(intent) } catch (t2: Throwable) {
                Log.e("MainViewModel", "Fallback startService resume failed", t2)
            }
        }
    }

    /** Stops the dialer service. */
    fun stopDialer(context: Context) {
        // The stop command is sent asynchronously, so the refresh that follows may run before the
        // service has acted.
        val intent = Intent(context, AutoDialerService::class.java).apply {
            action = AutoDialerService.ACTION_STOP
        }
        try { context.startService(intent) } catch (t: Throwable) {
            Log.e("MainViewModel", "Could not stop dialer service", t)
        }
        refreshPendingContact()
    }

    /**
     * Sends the tag chosen on the call-end sheet to the dialer service.
     */
    fun submitCallTag(context: Context, tag: String) {
        // startService only queues the command. The refresh below may therefore read the list
        // before the service has stored the tag.
        val intent = Intent(context, AutoDialerService::class.java).apply {
            action = AutoDialerService.ACTION_RECORD_TAG
            putExtra(AutoDialerService.EXTRA_TAG, tag)
        }
        try { context.startService(intent) } catch (t: Throwable) {
            Log.e("MainViewModel", "Could not send tag to service", t)
        }
        refreshPendingContact()
    }

    /** Skips the current contact. */
    fun skipCurrent(context: Context) {
        // As with tagging, the refresh may run before the service has skipped.
        val intent = Intent(context, AutoDialerService::class.java).apply {
            action = AutoDialerService.ACTION_SKIP_CURRENT
        }
        try { context.startService(intent) } catch (t: Throwable) {
            Log.e("MainViewModel", "Could not send skip to service", t)
        }
        refreshPendingContact()
    }

    /**
     * Selects a new campaign and, if the service is running, points it at the new list.
     */
    fun switchCampaign(context: Context, newCampaignId: Long) {
        // Invalid ids are ignored before any state changes.
        if (newCampaignId <= 0L) return
        // Service state is captured before selection changes, so the decision reflects the service
        // as it was.
        val wasRunning = isServiceRunning.value
        val wasPaused = isServicePaused.value

        // Set in-memory & default state immediately
        setSelectedList(newCampaignId)

        if (wasRunning) {
            val intent = Intent(context, AutoDialerService::class.java).apply {
                // If the service was paused, ACTION_PAUSE is sent with the new id via
                // startService, so the service switches lists and stays paused. If it was running,
                // ACTION_START is sent, on API 26+ via startForegroundService. If it was not
                // running, only the selection changes. No demo check runs here.
                action = if (wasPaused) AutoDialerService.ACTION_PAUSE else AutoDialerService.ACTION_START
                putExtra(AutoDialerService.EXTRA_LIST_ID, newCampaignId)
            }
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !wasPaused) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (t: Throwable) {
                Log.e("MainViewModel", "Error switching service campaign", t)
            }
        }
    }

    /**
     * Builds a retargeting campaign for the given tag and selects it.
     * Optionally auto-starts the dialer on it; `onComplete` receives the new campaign id.
     */
    fun createRetargetingCampaign(
        tag: String,
        customName: String? = null,
        autoStart: Boolean = false,
        context: Context? = null,
        onComplete: ((Long) -> Unit)? = null
    ) {
        viewModelScope.launch {
            // An id <= 0 is treated as failure: nothing is selected and onComplete is not called.
            val retargetId = repository.createRetargetingCampaign(tag, customName)
            if (retargetId > 0L) {
                setSelectedList(retargetId)
                if (autoStart && context != null) {
                    // Auto-start needs a context. startOrResumeDialer still applies its demo
                    // check, so this can show the upgrade dialog instead of dialing.
                    startOrResumeDialer(context, retargetId)
                }
                // The callback runs inside viewModelScope, after the selection and any start
                // request have been sent.
                onComplete?.invoke(retargetId)
            }
        }
    }

    /** Helper exposing a tag -> occurrence-count map to the UI (for re-targeting dialogs). */
    suspend fun getTagCounts(): Map<String, Int> = repository.getTagCounts()

    /**
     * Redials a phone number directly, falling back to the dialer if calling is not permitted.
     * DEMO ENFORCEMENT: shows the upgrade prompt once the demo limit is reached.
     */
    fun manualRedial(context: Context, phoneNumber: String) {
        // Demo accounts past their limit get the upgrade dialog and no call is made.
        if (agentPreferences.isDemoLimitReached()) {
            openUpgradeDialog()
            return
        }

        // Only spaces are removed, so " 98 76 " becomes "9876". Other characters are kept and
        // later escaped by Uri.encode.
        val cleanNum = phoneNumber.replace(" ", "").trim()
        if (cleanNum.isBlank()) return
        
        // Count demo call instantly
        if (agentPreferences.isDemoAccount()) {
            // The demo count rises before the call attempt, so it counts even when the call or
            // dial intent then fails.
            agentPreferences.incrementDemoCallCount()
        }

        try {
            // ACTION_CALL needs the CALL_PHONE permission. FLAG_ACTIVITY_NEW_TASK is required when
            // the context is not an Activity.
            val callIntent = Intent(Intent.ACTION_CALL).apply {
                data = android.net.Uri.parse("tel:${android.net.Uri.encode(cleanNum)}")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(callIntent)
        } catch (e: SecurityException) {
            // Instantly launches standard phone-dialer fallback if permissions rejected
            val dialIntent = Intent(Intent.ACTION_DIAL).apply {
                data = android.net.Uri.parse("tel:${android.net.Uri.encode(cleanNum)}")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // ACTION_DIAL opens the phone app with the number filled in but places no call, so it
            // needs no permission.
            context.startActivity(dialIntent)
        } catch (t: Throwable) {
            // Any other failure is only logged, together with the cleaned number.
            Log.e("MainViewModel", "Failed to redial number $cleanNum", t)
        }
    }

    /**
     * Toggle whether SMS sending is turned on.
     */
    fun toggleAutoSms(enabled: Boolean) {
        _autoSmsEnabled.value = enabled
        agentPreferences.setAutoSendSmsEnabled(enabled)
    }

    /**
     * Changes the countdown delay between calls.
     */
    fun setDelaySeconds(seconds: Int) {
        // No range check is made; the value is stored as given.
        _delaySeconds.value = seconds
        agentPreferences.setDelaySeconds(seconds)
    }

    /**
     * Inserts a new template (id 0) or updates an existing one.
     */
    fun saveTemplate(template: SmsTemplate) {
        viewModelScope.launch {
            // An id of 0 marks a template that has never been stored. Any other id is treated as
            // an existing row.
            if (template.id == 0L) {
                repository.insertTemplate(template)
            } else {
                repository.updateTemplate(template)
            }
        }
    }

    fun deleteTemplate(id: Long) {
        // Fire-and-forget: the change reaches the UI through allTemplates.
        viewModelScope.launch { repository.deleteTemplate(id) }
    }

    fun setDefaultTemplate(id: Long) {
        viewModelScope.launch { repository.setDefaultTemplate(id) }
    }

    /**
     * Wipes out all stored call logs.
     */
    fun clearLogs() {
        // The cleared list reaches the UI through the allLogs flow.
        viewModelScope.launch { repository.clearAllLogs() }
    }

    /**
     * Stores the edited SMS text on a log entry and marks it as sent.
     */
    fun updateLogSms(log: CallActivityLog, newSmsContent: String) {
        viewModelScope.launch {
            // copy keeps every other field of the log and marks isSmsDelivered true whatever the
            // earlier state was.
            val updated = log.copy(
                smsSentContent = newSmsContent,
                isSmsDelivered = true
            )
            // The whole copied object is sent, so edits to the log made elsewhere meanwhile would
            // be overwritten by this copy.
            repository.updateLog(updated)
        }
    }

    /**
     * Tests the configured Discord webhook and publishes the outcome.
     */
    fun testWebhook() {
        // "Testing webhook..." shows until the repository answers. Each call overwrites the
        // previous result, and clearWebhookTestResult resets it to null.
        viewModelScope.launch {
            _webhookTestResult.value = "Testing webhook..."
            val result = repository.testDiscordWebhook()
            if (result) {
                _webhookTestResult.value = "✅ Discord Webhook Connected Successfully!"
            } else {
                _webhookTestResult.value = "❌ Webhook Delivery Failed. Check internet connection."
            }
        }
    }

    fun clearWebhookTestResult() {
        _webhookTestResult.value = null
    }

    /**
     * ViewModel factory supplying the repository and agent preferences.
     */
    class Factory(
        private val repository: DialerRepository,
        private val agentPreferences: AgentPreferences
    ) : ViewModelProvider.Factory {
        /**
         * This returns a new MainViewModel built from the two stored dependencies, whatever
         * modelClass is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MainViewModel(repository, agentPreferences) as T
        }
    }
}
