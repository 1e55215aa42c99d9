/*
 * Runs a foreground service that works through a contact list one call at a time and publishes its
 * progress through the companion's state flows for observers to read. Commands arrive as intent
 * actions in onStartCommand. START and RESUME launch a single coroutine loop that fetches the next
 * pending contact, places the call and then waits on isCallInProgress. Call-state callbacks detect
 * the hang-up and open a ten-second window for a tag before Completed is recorded automatically. A
 * tag or skip clears isCallInProgress and lets the loop run its between-call countdown, and every
 * notification shares one id, so each update replaces the last.
 */
package com.example.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.AutoDialerApp
import com.example.MainActivity
import com.example.data.model.Contact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AutoDialerService : Service() {

    /**
     * The flows live in the companion, so they outlast any one service instance and can be read
     * without binding, since onBind returns null.
     */
    companion object {
        private const val TAG = "AutoDialerService"

        const val ACTION_START = "com.example.autodialer.START"
        const val ACTION_PAUSE = "com.example.autodialer.PAUSE"
        const val ACTION_RESUME = "com.example.autodialer.RESUME"
        const val ACTION_STOP = "com.example.autodialer.STOP"
        const val ACTION_SKIP_CURRENT = "com.example.autodialer.SKIP_CURRENT"
        const val ACTION_RECORD_TAG = "com.example.autodialer.RECORD_TAG"

        const val EXTRA_TAG = "extra_tag"
        const val EXTRA_LIST_ID = "extra_list_id"

        private val _isRunning = MutableStateFlow(false)
        val isRunning = _isRunning.asStateFlow()

        private val _isPaused = MutableStateFlow(false)
        val isPaused = _isPaused.asStateFlow()

        private val _currentContact = MutableStateFlow<Contact?>(null)
        val currentContact = _currentContact.asStateFlow()

        private val _countdownRemaining = MutableStateFlow(0)
        val countdownRemaining = _countdownRemaining.asStateFlow()

        /**
         * Non-null while a finished call awaits a tag; the tag countdown polls it and stops once
         * handleTagSubmission or skipCurrentContact sets it back to null.
         */
        private val _pendingTagContact = MutableStateFlow<Contact?>(null)
        val pendingTagContact = _pendingTagContact.asStateFlow()

        private val _lastCallDuration = MutableStateFlow(0L)
        val lastCallDuration = _lastCallDuration.asStateFlow()

        /**
         * Set true by either 20-call check; nothing in the service resets it, so it stays true
         * until clearDemoLimitReached is called.
         */
        private val _demoLimitReached = MutableStateFlow(false)
        val demoLimitReached = _demoLimitReached.asStateFlow()

        fun clearDemoLimitReached() {
            _demoLimitReached.value = false
        }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the scope. Dispatchers.Main runs the
     * loop, tag and skip coroutines on the main thread, which is also where the S+ telephony
     * callback arrives through mainExecutor.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val app: AutoDialerApp
        get() = application as AutoDialerApp

    private var callJob: Job? = null
    private var countdownJob: Job? = null
    /**
     * Handshake between the loop and the tag or skip paths: set true just before dialing, cleared
     * by handleTagSubmission, skipCurrentContact, pauseDialer or stopDialer, and polled once a
     * second by the loop.
     */
    private var isCallInProgress = false
    /**
     * Set at dial time and again at each OFFHOOK, so the measured duration runs from the last
     * OFFHOOK to IDLE.
     */
    private var callStartTime: Long = 0L

    // Telephony helpers
    private var telephonyManager: TelephonyManager? = null
    private var phoneStateListener: PhoneStateListener? = null
    /**
     * Held as Any; onDestroy casts it back to TelephonyCallback only on S and later, the only
     * versions that assign it.
     */
    private var telephonyCallback: Any? = null
    /**
     * Starts at IDLE, so an initial IDLE callback after registration doesn't count as a hang-up.
     */
    private var previousState: Int = TelephonyManager.CALL_STATE_IDLE

    // Wake lock keeping the CPU running while the dialer is active
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each setup step has its own try, so a failure in one, such as a missing permission, still
     * lets the others run and the running flags get set.
     */
    override fun onCreate() {
        super.onCreate()
        try {
            startForegroundNotification("Auto Dialer Ready", "Initializing service...")
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to initialize foreground notification in onCreate", e)
        }
        try {
            acquireWakeLock()
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to acquire wakelock in onCreate", e)
        }
        try {
            registerPhoneStateListener()
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to register phone state listener in onCreate", e)
        }
        _isRunning.value = true
        app.agentPreferences.setDialerRunning(true)
    }

    /**
     * A null intent, as when the system recreates the sticky service, falls through to RESUME and
     * continues the stored list.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action ?: ACTION_RESUME
        val listId = intent?.getLongExtra(EXTRA_LIST_ID, -1L) ?: -1L

        // Called on every command, so each start puts the service in the foreground again and
        // resets the text to the initial message until the loop posts its own.
        try {
            startForegroundNotification("Auto Dialer Ready", "Initializing service...")
        } catch (e: Throwable) {
            Log.e(TAG, "Error starting foreground notification in onStartCommand", e)
        }

        when (action) {
            ACTION_START -> {
                // A positive extra wins and is saved; otherwise the saved id is used. Ids of 0 or
                // below mean no list, and the command then does nothing, e.g. START with no extra
                // and no saved list.
                val activeId = if (listId > 0) listId else app.agentPreferences.getActiveListId()
                if (activeId > 0) {
                    app.agentPreferences.setActiveListId(activeId)
                    // Cleared before starting because the loop's condition exits at once while
                    // paused.
                    _isPaused.value = false
                    startDialerLoop(activeId)
                }
            }
            ACTION_PAUSE -> {
                pauseDialer()
            }
            ACTION_RESUME -> {
                _isPaused.value = false
                val activeId = app.agentPreferences.getActiveListId()
                if (activeId > 0) {
                    startDialerLoop(activeId)
                }
            }
            ACTION_STOP -> {
                stopDialer()
            }
            ACTION_SKIP_CURRENT -> {
                skipCurrentContact()
            }
            ACTION_RECORD_TAG -> {
                val tag = intent?.getStringExtra(EXTRA_TAG) ?: "Completed"
                handleTagSubmission(tag)
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent that is handled as RESUME above.
        return START_STICKY
    }

    private fun startDialerLoop(listId: Long) {
        // Only one dialer loop runs at a time. Repeated START or RESUME commands replace the
        // running loop instead of adding another. Each start marks the dialer running again.
        callJob?.cancel()
        _isRunning.value = true
        app.agentPreferences.setDialerRunning(true)
        callJob = serviceScope.launch {
            try {
                // Each pass handles one contact: demo check, fetch, dial, wait for a tag or skip,
                // then the between-call countdown. A pause ends the loop rather than holding it,
                // and a later RESUME starts a new one.
                while (isActive && !_isPaused.value) {
                    // Check 20 calls demo limit
                    if (app.agentPreferences.isDemoAccount() && app.agentPreferences.getDemoCallCount() >= 20) {
                        _demoLimitReached.value = true
                        _isRunning.value = false
                        app.agentPreferences.setDialerRunning(false)
                        try {
                            updateNotification("Demo Limit Reached (20 Calls)", "Tap to Upgrade to Premium via WhatsApp")
                        } catch (e: Throwable) {
                            Log.e(TAG, "Error updating limit notification", e)
                        }
                        stopSelf()
                        break
                    }

                    // 1. Obtain next pending contact
                    val nextContact = try {
                        // Fetched fresh on each pass rather than taken from a held list; a
                        // database error is treated the same as no contact and ends the loop.
                        app.repository.getNextPendingContact(listId)
                    } catch (e: Throwable) {
                        Log.e(TAG, "Error getting next contact from db", e)
                        null
                    }

                    if (nextContact == null) {
                        // All calls done
                        try {
                            updateNotification("Dialer Complete", "All contacts in list completed!")
                        } catch (e: Throwable) {
                            Log.e(TAG, "Error updating completion notification", e)
                        }
                        _currentContact.value = null
                        _isRunning.value = false
                        app.agentPreferences.setDialerRunning(false)
                        break
                    }

                    // 2. Set as current contact and initiate call. A tag prompt left from an
                    // earlier call no longer applies.
                    _currentContact.value = nextContact
                    _pendingTagContact.value = null
                    try {
                        updateNotification("Dialing: ${nextContact.name}", "Number: ${nextContact.phoneNumber} (List: ${nextContact.listName})")
                    } catch (e: Throwable) {
                        Log.e(TAG, "Error updating dialing notification", e)
                    }
                    // 3. Wait for call to be answered and ended (detect call state). The call is
                    // marked in progress before dialing, so a number that can't be dialed is
                    // skipped instead of waited on.
                    callStartTime = System.currentTimeMillis()
                    isCallInProgress = true
                    dialNumber(nextContact.phoneNumber)

                    // Wait until the call has been tagged or skipped
                    while (isCallInProgress && isActive && !_isPaused.value) {
                        // Polled once a second. The flag is cleared by a tag (typed, or automatic
                        // after ten seconds), a skip, or a pause or stop.
                        delay(1000L)
                    }

                    // Leaves before the countdown when a pause was seen, so no between-call delay
                    // is shown.
                    if (_isPaused.value) break

                    // 4. Pause and Countdown
                    val pauseSec = app.agentPreferences.getDelaySeconds().coerceAtLeast(3)
                    // Looked up once, only to name the next contact in the countdown text; the
                    // next pass fetches again.
                    val upcoming = try { app.repository.getNextPendingContact(listId) } catch (e: Throwable) { null }
                    var remaining = pauseSec
                    while (remaining > 0 && isActive && !_isPaused.value) {
                        _countdownRemaining.value = remaining
                        try {
                            updateNotification("Next Call in ${remaining}s", "Next up: ${upcoming?.name ?: "none"}")
                        } catch (e: Throwable) {
                            Log.e(TAG, "Error updating countdown notification", e)
                        }
                        delay(1000L)
                        remaining--
                    }
                    _countdownRemaining.value = 0
                }
            } catch (e: Throwable) {
                Log.e(TAG, "Error inside dialer loop", e)
            }
        }
    }

    private fun dialNumber(phoneNumber: String) {
        // Only spaces are removed, e.g. "12 34" becomes "1234"; any other characters stay and are
        // percent-encoded by Uri.encode.
        val cleanNumber = phoneNumber.replace(" ", "").trim()
        if (cleanNumber.isBlank()) {
            Log.w(TAG, "Attempted to dial empty phone number")
            // Skipping clears isCallInProgress in a coroutine, so the loop's wait ends on its next
            // poll instead of waiting on a call that never starts.
            skipCurrentContact()
            return
        }
        try {
            val intent = Intent(Intent.ACTION_CALL).apply {
                data = Uri.parse("tel:${Uri.encode(cleanNumber)}")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // ACTION_CALL places the call directly and needs CALL_PHONE. Without it, a
            // SecurityException leads to ACTION_DIAL, which only opens the dialer with the number
            // filled in and leaves the call to the user.
            startActivity(intent)
        } catch (e: SecurityException) {
            Log.w(TAG, "CALL_PHONE permission not granted, falling back to ACTION_DIAL", e)
            try {
                val fallback = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel:${Uri.encode(cleanNumber)}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(fallback)
            } catch (fallbackEx: Throwable) {
                Log.e(TAG, "Failed to launch ACTION_DIAL fallback", fallbackEx)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Error initiating call, falling back to ACTION_DIAL", e)
            try {
                val fallback = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel:${Uri.encode(cleanNumber)}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(fallback)
            } catch (fallbackEx: Throwable) {
                Log.e(TAG, "Failed to launch ACTION_DIAL fallback", fallbackEx)
            }
        }
    }

    private fun onCallEnded() {
        // Reached on every OFFHOOK-to-IDLE change, including calls the loop didn't place, as long
        // as a current contact is set.
        val contact = _currentContact.value ?: return
        // A call already tagged or skipped while it was live is not prompted for again.
        if (!isCallInProgress && !_isPaused.value) return
        // Whole seconds since callStartTime: 42,700 ms gives 42, and 600 ms gives 0, raised to 1.
        // A start time still at 0 gives 0.
        val duration = if (callStartTime > 0) {
            val elapsed = (System.currentTimeMillis() - callStartTime) / 1000L
            elapsed.coerceAtLeast(1L)
        } else {
            0L
        }
        _lastCallDuration.value = duration
        _pendingTagContact.value = contact

        // Launch 10 seconds countdown auto-select
        countdownJob?.cancel()
        countdownJob = serviceScope.launch {
            // Show the call-ended notification prompting for a tag
            updateNotification("Call Ended: ${contact.name}", "Duration: ${duration}s • Tap to set tag")
            
            var countdown = 10
            // Ticks up to ten times, one second apart, and stops early once a tag or skip clears
            // the pending contact.
            while (countdown > 0 && _pendingTagContact.value != null) {
                delay(1000L)
                countdown--
            }
            // handleTagSubmission cancels countdownJob, the job running this line, but it records
            // in a new serviceScope coroutine, so the automatic tag still goes through.
            if (_pendingTagContact.value != null) {
                // Auto-tag completed
                handleTagSubmission("Completed")
            }
        }
    }

    /**
     * Also reached through the RECORD_TAG command. It uses the contact awaiting a tag, or the
     * current one when no prompt is open, as when a tag arrives during the call; with neither, it
     * only releases the loop.
     */
    fun handleTagSubmission(tag: String) {
        countdownJob?.cancel()
        val contact = _pendingTagContact.value ?: _currentContact.value ?: run {
            isCallInProgress = false
            return
        }
        val duration = _lastCallDuration.value
        serviceScope.launch {
            // Save final tag into the database
            app.repository.recordCallEnd(applicationContext, contact, duration, tag, app.agentPreferences.getAutoSendSmsEnabled())
            
            // Add to demo call counter and check 20 call limit
            val isDemo = app.agentPreferences.isDemoAccount()
            if (isDemo) {
                // incrementDemoCallCount returns the new count. The 20th tagged call sets the flag
                // and stops the service right after its record is written.
                val newCount = app.agentPreferences.incrementDemoCallCount()
                if (newCount >= 20) {
                    _demoLimitReached.value = true
                    _isRunning.value = false
                    app.agentPreferences.setDialerRunning(false)
                    try {
                        updateNotification("Demo Limit Reached (20 Calls)", "Upgrade to Premium for Unlimited Calls")
                    } catch (e: Throwable) {}
                    stopSelf()
                }
            }

            // Cleared only after recordCallEnd, so the loop, which waits on isCallInProgress,
            // fetches the next contact only once this write has run.
            _pendingTagContact.value = null
            isCallInProgress = false
        }
    }

    /**
     * Reached through SKIP_CURRENT and from dialNumber for blank numbers, and does nothing when no
     * contact is current.
     */
    fun skipCurrentContact() {
        val skippedContact = _currentContact.value ?: return
        // Stops any open tag countdown so the skipped contact isn't also auto-tagged Completed.
        countdownJob?.cancel()
        serviceScope.launch {
            app.repository.skipContact(skippedContact)
            _pendingTagContact.value = null
            isCallInProgress = false
        }
    }

    /**
     * The flag is set first so updateNotification builds the Resume action instead of Pause. The
     * current contact is left in place, and a RESUME starts a new loop that fetches the next
     * pending contact again.
     */
    private fun pauseDialer() {
        _isPaused.value = true
        callJob?.cancel()
        countdownJob?.cancel()
        isCallInProgress = false
        updateNotification("Auto Dialer Paused", "Tap to resume from last stopped number")
    }

    /**
     * Unlike a pause, this also removes the foreground notification with STOP_FOREGROUND_REMOVE
     * and ends the service, which leads to onDestroy.
     */
    private fun stopDialer() {
        _isRunning.value = false
        _isPaused.value = false
        app.agentPreferences.setDialerRunning(false)
        callJob?.cancel()
        countdownJob?.cancel()
        isCallInProgress = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // ==========================================
    // TELEPHONY CALL STATE DETECTION
    // ==========================================
    private fun registerPhoneStateListener() {
        try {
            // Without a TelephonyManager nothing is registered and hang-ups are never detected;
            // tags then come only from RECORD_TAG or skips.
            telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return

            val hasReadPhonePermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On S and later the callback is registered only with READ_PHONE_STATE; without
                // that permission, no call-end prompt ever appears.
                if (hasReadPhonePermission) {
                    val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                        override fun onCallStateChanged(state: Int) {
                            handlePhoneState(state)
                        }
                    }
                    telephonyCallback = callback
                    // mainExecutor delivers call-state changes on the main thread, where the
                    // service coroutines also run.
                    telephonyManager?.registerTelephonyCallback(mainExecutor, callback)
                }
            } else {
                phoneStateListener = object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                        handlePhoneState(state)
                    }
                }
                // Below S the listener is registered without the permission check; any exception
                // from that lands in the catch below.
                telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Error registering telephony listener", e)
        }
    }

    /**
     * Only OFFHOOK and IDLE act. RINGING just updates previousState, so an unanswered incoming
     * call (RINGING then IDLE) raises no prompt, while any IDLE right after OFFHOOK does.
     */
    private fun handlePhoneState(state: Int) {
        when (state) {
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                // Call picked up / answered / dialing
                callStartTime = System.currentTimeMillis()
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // Call completed / hung up!
                if (previousState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    onCallEnded()
                }
            }
        }
        // Updated after the check so the IDLE branch compares against the state before this one.
        previousState = state
    }

    // ==========================================
    // LOCK & NOTIFICATIONS
    // ==========================================
    private fun acquireWakeLock() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
            wakeLock = powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoDialer::ServiceWakeLock")
            // Timed acquire: 60 * 60 * 1000 = 3,600,000 ms, after which the lock is released by
            // itself even if the service keeps running.
            wakeLock?.acquire(60 * 60 * 1000L) // max 1 hour
        } catch (e: Throwable) {
            Log.e(TAG, "Could not acquire wakelock", e)
        }
    }

    private fun releaseWakeLock() {
        try {
            // isHeld is checked because a timed lock may already have expired, and releasing a
            // lock that isn't held throws.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Could not release wakelock", e)
        }
    }

    private fun startForegroundNotification(title: String, text: String) {
        val notification = buildNotification(title, text)
        try {
            // On API 34 and later the foreground service type is passed; if that call throws, the
            // plain two-argument form is tried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(AutoDialerApp.NOTIFICATION_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(AutoDialerApp.NOTIFICATION_SERVICE_ID, notification)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to startForeground with type, trying default", e)
            try {
                startForeground(AutoDialerApp.NOTIFICATION_SERVICE_ID, notification)
            } catch (fallbackEx: Throwable) {
                Log.e(TAG, "Fallback startForeground also failed", fallbackEx)
            }
        }
    }

    private fun updateNotification(title: String, text: String) {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // The same id as startForeground replaces the foreground notification instead of
            // posting a second one.
            notificationManager?.notify(AutoDialerApp.NOTIFICATION_SERVICE_ID, buildNotification(title, text))
        } catch (e: Throwable) {
            Log.e(TAG, "Could not update notification", e)
        }
    }

    /**
     * Built fresh for each update, so the first action matches the pause state at that moment.
     */
    private fun buildNotification(title: String, text: String): Notification {
        // Open activity pending intent
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Custom buttons
        val pauseAction = if (_isPaused.value) {
            val resumeIntent = Intent(this, AutoDialerService::class.java).apply {
                action = ACTION_RESUME
            }
            // Each service action has its own request code (1 resume, 2 pause, 3 stop), so the
            // PendingIntents stay separate under FLAG_UPDATE_CURRENT.
            val resumePending = PendingIntent.getService(
                this, 1, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            NotificationCompat.Action(android.R.drawable.ic_media_play, "Resume", resumePending)
        } else {
            val pauseIntent = Intent(this, AutoDialerService::class.java).apply {
                action = ACTION_PAUSE
            }
            val pausePending = PendingIntent.getService(
                this, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", pausePending)
        }

        val stopIntent = Intent(this, AutoDialerService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPending = PendingIntent.getService(
            this, 3, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopAction = NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPending)

        return NotificationCompat.Builder(this, AutoDialerApp.CHANNEL_AUTO_DIALER_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .addAction(pauseAction)
            .addAction(stopAction)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Cancels both jobs and then the whole scope, which also cuts off any tag or skip still
     * writing. It then releases the lock and unregisters through the same version branch used to
     * register.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            _isRunning.value = false
            callJob?.cancel()
            countdownJob?.cancel()
            serviceScope.cancel()
            releaseWakeLock()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback?.let {
                    try {
                        telephonyManager?.unregisterTelephonyCallback(it as TelephonyCallback)
                    } catch (e: Throwable) {
                        Log.e(TAG, "Error unregistering TelephonyCallback", e)
                    }
                }
            } else {
                phoneStateListener?.let {
                    try {
                        @Suppress("DEPRECATION")
                        telephonyManager?.listen(it, PhoneStateListener.LISTEN_NONE)
                    } catch (e: Throwable) {
                        Log.e(TAG, "Error unregistering PhoneStateListener", e)
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in onDestroy", e)
        }
    }
}
