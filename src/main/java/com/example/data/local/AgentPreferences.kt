/*
 * Stores the agent's login session, demo call counter, device bindings per username and dialer
 * progress settings in one private SharedPreferences file. Two StateFlows mirror the session and
 * demo count; they are seeded from storage at construction and updated only by this class's login,
 * logout, update and demo-count setters, so writes made elsewhere to those keys are not reflected.
 * getSavedSession rebuilds the session from stored values each time and may rewrite the stored
 * webhook. The remaining getters and setters read and write single keys with fixed defaults.
 */
package com.example.data.local

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.example.data.model.AccountTier
import com.example.data.model.ActiveAgentSession
import com.example.data.model.AgentConfig
import com.example.data.model.AgentConstants
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AgentPreferences(context: Context) {
    /**
     * Declared before the flow fields because their initializers read from it during construction.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("agent_prefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_LOGGED_IN = "key_logged_in"
        private const val KEY_AGENT_ID = "key_agent_id"
        private const val KEY_AGENT_NAME = "key_agent_name"
        private const val KEY_AGENT_NUMBER = "key_agent_number"
        private const val KEY_WEBHOOK_URL = "key_webhook_url"
        private const val KEY_ACCOUNT_TIER = "key_account_tier"
        private const val KEY_USERNAME = "key_username"
        private const val KEY_DEVICE_ID = "key_device_id"
        private const val KEY_DEMO_CALLS_COUNT = "key_demo_calls_count"
        private const val KEY_ACTIVE_LIST_ID = "key_active_list_id"
        private const val KEY_LAST_STOPPED_INDEX = "key_last_stopped_index"
        private const val KEY_LAST_STOPPED_NAME = "key_last_stopped_name"
        private const val KEY_LAST_STOPPED_NUMBER = "key_last_stopped_number"
        private const val KEY_DELAY_SECONDS = "key_delay_seconds"
        private const val KEY_AUTO_SMS_ENABLED = "key_auto_sms_enabled"
        private const val KEY_IS_DIALER_RUNNING = "key_is_dialer_running"
        private const val PREFIX_BOUND_DEVICE = "bound_device_"
    }

    /**
     * Built from storage when the object is created, so collectors see the existing login right
     * away, or null when logged out.
     */
    private val _agentSessionFlow = MutableStateFlow(getSavedSession())
    val agentSessionFlow: StateFlow<ActiveAgentSession?> = _agentSessionFlow.asStateFlow()

    private val _demoCallsFlow = MutableStateFlow(getDemoCallCount())
    val demoCallsFlow: StateFlow<Int> = _demoCallsFlow.asStateFlow()

    /**
     * Device model reader.
     * Returns Build.MODEL if it starts with the manufacturer name, otherwise manufacturer capitalized + model (e.g. "Infinix X6535B").
     */
    fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The first letter is uppercased so the startsWith check and the output read well:
        // "samsung" with model "SM-G991B" gives "Samsung SM-G991B", while "xiaomi" with model
        // "Xiaomi 13" gives just "Xiaomi 13". An empty manufacturer yields the bare model, since
        // every string starts with "".
        val formattedManufacturer = if (manufacturer.isNotEmpty()) {
            manufacturer.get(0).uppercase() + manufacturer.substring(1)
        } else ""
        return if (model.startsWith(formattedManufacturer, ignoreCase = true)) {
            model
        } else {
            "$formattedManufacturer $model"
        }
    }

    fun getSavedSession(): ActiveAgentSession? {
        val isLoggedIn = prefs.getBoolean(KEY_LOGGED_IN, false)
        // Only the logged-in flag decides whether a session exists; the other keys survive logout.
        if (!isLoggedIn) return null

        val agentId = prefs.getInt(KEY_AGENT_ID, 1)
        val agentName = prefs.getString(KEY_AGENT_NAME, "Agent $agentId") ?: "Agent $agentId"
        val agentNumber = prefs.getString(KEY_AGENT_NUMBER, "") ?: ""
        var webhookUrl = prefs.getString(KEY_WEBHOOK_URL, "") ?: ""
        val savedTier = prefs.getString(KEY_ACCOUNT_TIER, "DEMO") ?: "DEMO"
        // An unknown or corrupted tier name falls back to DEMO instead of throwing.
        val accountTier = try {
            AccountTier.valueOf(savedTier)
        } catch (_: Exception) {
            AccountTier.DEMO
        }
        // The default username depends on the tier just resolved, so it must be read after
        // accountTier.
        val username = prefs.getString(KEY_USERNAME, if (accountTier == AccountTier.DEMO) "Demo123" else "dialer_user") ?: ""
        val deviceId = prefs.getString(KEY_DEVICE_ID, "") ?: ""

        // Replace the stored webhook with the preset one for this agent if it is blank or differs
        val presetWebhook = AgentConstants.getPresetWebhook(agentId)
        // When a preset exists, any stored value other than it is overwritten and persisted, so a
        // webhook saved through login or updateAgentDetails is replaced on the next read for that
        // agent id.
        if (presetWebhook != null && (webhookUrl.isBlank() || webhookUrl != presetWebhook)) {
            webhookUrl = presetWebhook
            prefs.edit().putString(KEY_WEBHOOK_URL, webhookUrl).apply()
        }

        // Resolve the hardware model of the device
        val resolvedModel = getDeviceModel()

        return ActiveAgentSession(
            agentId = agentId,
            agentName = agentName,
            agentNumber = agentNumber,
            webhookUrl = webhookUrl,
            deviceModel = resolvedModel,
            username = username,
            tier = accountTier,
            deviceId = deviceId,
            isLoggedIn = true
        )
    }

    fun saveAgentLogin(config: AgentConfig, agentPhoneNumber: String, tier: AccountTier = AccountTier.DEMO, username: String = "Demo123", deviceId: String = "") {
        // apply() updates the in-memory preferences immediately, so the getSavedSession call below
        // already sees these values even before the disk write finishes.
        prefs.edit()
            .putBoolean(KEY_LOGGED_IN, true)
            .putInt(KEY_AGENT_ID, config.agentId)
            .putString(KEY_AGENT_NAME, config.agentName)
            .putString(KEY_AGENT_NUMBER, agentPhoneNumber.trim())
            .putString(KEY_WEBHOOK_URL, config.webhookUrl)
            .putString(KEY_ACCOUNT_TIER, tier.name)
            .putString(KEY_USERNAME, username.trim())
            .putString(KEY_DEVICE_ID, deviceId)
            .apply()
        // The flow gets the rebuilt session, not the raw arguments, so it carries the resolved
        // device model and a preset webhook if one applies.
        _agentSessionFlow.value = getSavedSession()
    }

    fun updateAgentDetails(name: String, number: String, webhook: String) {
        prefs.edit()
            .putString(KEY_AGENT_NAME, name.trim())
            .putString(KEY_AGENT_NUMBER, number.trim())
            .putString(KEY_WEBHOOK_URL, webhook.trim())
            .apply()
        // If no one is logged in, getSavedSession returns null and the flow stays null, although
        // the new details are still stored.
        _agentSessionFlow.value = getSavedSession()
    }

    fun logout() {
        // Only the flag is cleared; name, number, tier and username remain stored and are reused
        // on the next login unless overwritten.
        prefs.edit().putBoolean(KEY_LOGGED_IN, false).apply()
        _agentSessionFlow.value = null
    }

    // ========== Hardware Device Binding per Username ==========

    /**
     * Retrieves the stored Hardware Device ID bound to specific dialer username (case-insensitive).
     */
    fun getBoundDeviceIdForUser(username: String): String? {
        // Trimming and lowercasing make the key case-insensitive: both "Demo123" and " demo123 "
        // map to the key bound_device_demo123.
        val normalizedUser = username.trim().lowercase()
        return prefs.getString("${PREFIX_BOUND_DEVICE}$normalizedUser", null)
    }

    /**
     * Writes or Updates a dialer username mapping with its physical hardware Device ID.
     */
    fun setBoundDeviceIdForUser(username: String, deviceId: String) {
        val normalizedUser = username.trim().lowercase()
        // The device id is lowercased as well, so stored ids compare equal regardless of the case
        // they were supplied in.
        prefs.edit().putString("${PREFIX_BOUND_DEVICE}$normalizedUser", deviceId.trim().lowercase()).apply()
    }

    /**
     * Removes the device binding stored for a dialer username.
     */
    fun clearBoundDeviceForUser(username: String) {
        val normalizedUser = username.trim().lowercase()
        prefs.edit().remove("${PREFIX_BOUND_DEVICE}$normalizedUser").apply()
    }

    // ========== Demo Account Limits on Count of Dialer Calls ==========

    fun getDemoCallCount(): Int {
        return prefs.getInt(KEY_DEMO_CALLS_COUNT, 0)
    }

    fun setDemoCallCount(count: Int) {
        prefs.edit().putInt(KEY_DEMO_CALLS_COUNT, count).apply()
        // Every write goes through here so the stored count and demoCallsFlow stay in step.
        _demoCallsFlow.value = count
    }

    fun incrementDemoCallCount(): Int {
        // Read, add one, then write; two calls racing on different threads could both read the
        // same value.
        val current = getDemoCallCount()
        val next = current + 1
        setDemoCallCount(next)
        return next
    }

    fun resetDemoCallCount() {
        setDemoCallCount(0)
    }

    fun isDemoAccount(): Boolean {
        // With no saved session the app is treated as a demo account, so the limit applies before
        // login.
        val session = getSavedSession() ?: return true
        return session.tier == AccountTier.DEMO
    }

    fun isDemoLimitReached(): Boolean {
        // A demo account may place 20 calls: at count 19 this is false, and once the count reaches
        // 20 it is true. Paid tiers are never limited.
        return isDemoAccount() && getDemoCallCount() >= 20
    }

    // ========== Active Dialing List Checkpointing & Preferences ==========

    fun getActiveListId(): Long {
        // -1 means no active list has been saved.
        return prefs.getLong(KEY_ACTIVE_LIST_ID, -1L)
    }

    fun setActiveListId(listId: Long) {
        prefs.edit().putLong(KEY_ACTIVE_LIST_ID, listId).apply()
    }

    fun getLastStoppedIndex(): Int {
        return prefs.getInt(KEY_LAST_STOPPED_INDEX, 0)
    }

    fun setLastStoppedIndex(index: Int) {
        prefs.edit().putInt(KEY_LAST_STOPPED_INDEX, index).apply()
    }

    fun getLastStoppedName(): String {
        return prefs.getString(KEY_LAST_STOPPED_NAME, "") ?: ""
    }

    fun setLastStoppedName(name: String) {
        prefs.edit().putString(KEY_LAST_STOPPED_NAME, name).apply()
    }

    fun getLastStoppedNumber(): String {
        return prefs.getString(KEY_LAST_STOPPED_NUMBER, "") ?: ""
    }

    fun setLastStoppedNumber(number: String) {
        prefs.edit().putString(KEY_LAST_STOPPED_NUMBER, number).apply()
    }

    fun recordStoppedPosition(index: Int, name: String, number: String) {
        // All three fields go in one edit, so a reader never sees the index from one stop mixed
        // with the name from another, unlike calling the three setters one by one.
        prefs.edit()
            .putInt(KEY_LAST_STOPPED_INDEX, index)
            .putString(KEY_LAST_STOPPED_NAME, name)
            .putString(KEY_LAST_STOPPED_NUMBER, number)
            .apply()
    }

    fun getDelaySeconds(): Int {
        // The delay defaults to 6 seconds when never set.
        return prefs.getInt(KEY_DELAY_SECONDS, 6)
    }

    fun setDelaySeconds(seconds: Int) {
        prefs.edit().putInt(KEY_DELAY_SECONDS, seconds).apply()
    }

    fun getAutoSendSmsEnabled(): Boolean {
        // Auto SMS defaults to on until it is switched off explicitly.
        return prefs.getBoolean(KEY_AUTO_SMS_ENABLED, true)
    }

    fun setAutoSendSmsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SMS_ENABLED, enabled).apply()
    }

    fun isDialerRunning(): Boolean {
        // A persisted flag, so it stays true after the process dies unless setDialerRunning(false)
        // runs first.
        return prefs.getBoolean(KEY_IS_DIALER_RUNNING, false)
    }

    fun setDialerRunning(running: Boolean) {
        prefs.edit().putBoolean(KEY_IS_DIALER_RUNNING, running).apply()
    }
}
