/*
 * Hosts the app's one activity and its Compose root, which shows a login screen until the agent
 * session is logged in, then a five-tab layout with bottom navigation. MainViewModel, built from
 * the application's repository and agent preferences, holds all the state; the root composable
 * collects its flows and passes plain values and callbacks into each screen. Permissions for
 * calling, SMS and phone state, plus notifications on Android 13 and up, are requested on first
 * composition and again when dialing starts without call permission. A premium upgrade dialog can
 * overlay either layout whenever the view model's flag is set, and opens by itself when the
 * service reports the demo limit.
 */
package com.example

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.ui.components.PremiumUpgradeDialog
import com.example.ui.screens.AgentAuthScreen
import com.example.ui.screens.CallLogsScreen
import com.example.ui.screens.ContactListsScreen
import com.example.ui.screens.DialerScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.SmsTemplatesScreen
import com.example.ui.theme.AutoDialerTheme
import com.example.ui.theme.LocalAppDimens
import com.example.ui.theme.ProvideResponsiveLayout
import com.example.ui.theme.ResponsiveScreenContainer
import com.example.ui.theme.dialPrimary
import com.example.ui.viewmodel.AppTab
import com.example.ui.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {
    /**
     * The factory lambda runs only when viewModel is first read, which happens in onCreate after
     * the activity is attached, so the application is available to cast; the cast throws
     * ClassCastException if the app runs under any Application class other than AutoDialerApp.
     * viewModels keeps the same instance across configuration changes, so the collected flows
     * survive rotation.
     */
    private val viewModel: MainViewModel by viewModels {
        val app = application as AutoDialerApp
        MainViewModel.Factory(app.repository, app.agentPreferences)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the theme and ProvideResponsiveLayout wrap the whole root, so the login screen and
        // every tab screen get the same theme and responsive layout, and LocalAppDimens can be
        // read inside AutoDialerMainApp.
        setContent {
            AutoDialerTheme {
                ProvideResponsiveLayout {
                    AutoDialerMainApp(viewModel)
                }
            }
        }
    }
}

/**
 * Picks between the login screen and the tabbed layout on every recomposition, driven by
 * agentSession and currentTab. Each screen gets its data and its callbacks, and each callback maps
 * to one view model call or a write to currentTab.
 */
@Composable
fun AutoDialerMainApp(viewModel: MainViewModel) {
    val dimens = LocalAppDimens.current
    val agentSession by viewModel.agentSession.collectAsState()
    val currentTab by viewModel.currentTab.collectAsState()

    // The list is rebuilt on each recomposition. On SDK 33 and up it holds four permissions. Below
    // that it holds three: on Android 12, only CALL_PHONE, SEND_SMS and READ_PHONE_STATE are asked
    // for.
    val permissionsList = mutableListOf(
        android.Manifest.permission.CALL_PHONE,
        android.Manifest.permission.SEND_SMS,
        android.Manifest.permission.READ_PHONE_STATE
    )
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        permissionsList.add(android.Manifest.permission.POST_NOTIFICATIONS)
    }
    val permissionsToRequest = permissionsList.toTypedArray()
    // Grants are checked again where they are needed instead, as onStartDialer does for CALL_PHONE
    // before it starts dialing.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { 
        // The result is not handled here
    }
    // Keyed on Unit, this runs once each time the root enters composition, so the system prompt
    // appears on first launch and again after the activity is recreated. Permissions that are
    // already granted come back granted without a prompt.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(permissionsToRequest)
    }

    // A local val lets Kotlin smart-cast the session to non-null after the login check below,
    // which a property read through a delegate does not allow; the Dialer and Settings screens
    // rely on that cast.
    val activeSession = agentSession

    // Upgrade dialog system state
    val showUpgradeDialog by viewModel.showPremiumUpgradeDialog.collectAsState()
    val isServiceDemoLimit by viewModel.isServiceDemoLimit.collectAsState()
    val demoCallsCount by viewModel.demoCallsCount.collectAsState()
    val context = LocalContext.current

    // Trigger popup automatically if blocked by service
    LaunchedEffect(isServiceDemoLimit) {
        // The effect reruns only when the flag changes. A change to true opens the dialog. A
        // change to false does nothing, so an open dialog stays until the user dismisses it.
        if (isServiceDemoLimit) {
            viewModel.openUpgradeDialog()
        }
    }

    // A null session and a session with isLoggedIn false both show the login screen. LocalContext
    // here is the activity, and it is passed on to authenticateAgent.
    if (activeSession == null || !activeSession.isLoggedIn) {
        // Run login authentication modular screen
        AgentAuthScreen(
            deviceModel = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}",
            onAuthenticate = { username, password, phoneNumber ->
                viewModel.authenticateAgent(username, password, phoneNumber, context)
            }
        )
    } else {
        // Active main layout with Bottom Navigation tab architecture
        Scaffold(
            bottomBar = {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 8.dp
                ) {
                    // The order of these triples sets the left-to-right order of the tabs. Each
                    // label also serves as the icon's content description. The test tag comes from
                    // the enum name, so AppTab.TEMPLATES gets "nav_tab_templates".
                    val tabs = listOf(
                        Triple(AppTab.DIALER, Icons.Default.Call, "Dialer"),
                        Triple(AppTab.LISTS, Icons.Default.Contacts, "Contacts"),
                        Triple(AppTab.LOGS, Icons.Default.History, "Logs"),
                        Triple(AppTab.TEMPLATES, Icons.Default.Sms, "SMS"),
                        Triple(AppTab.SETTINGS, Icons.Default.Person, "Agent")
                    )
                    // A tap writes straight into viewModel.currentTab, and collectAsState then
                    // recomposes the bar and the content. Compact layouts use 20dp icons and 9.5sp
                    // labels; other layouts use 22dp and 11sp.
                    tabs.forEach { (tab, icon, label) ->
                        NavigationBarItem(
                            selected = currentTab == tab,
                            onClick = { viewModel.currentTab.value = tab },
                            icon = { 
                                Icon(
                                    icon, 
                                    label,
                                    modifier = Modifier.size(if (dimens.isCompact) 20.dp else 22.dp)
                                ) 
                            },
                            label = { 
                                Text(
                                    text = label,
                                    fontSize = if (dimens.isCompact) 9.5.sp else 11.sp,
                                    fontWeight = if (currentTab == tab) FontWeight.Bold else FontWeight.Normal,
                                    softWrap = false,
                                    maxLines = 1
                                ) 
                            },
                            modifier = Modifier.testTag("nav_tab_${tab.name.lowercase()}"),
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = dialPrimary,
                                selectedTextColor = dialPrimary,
                                indicatorColor = dialPrimary.copy(alpha = 0.12f)
                            )
                        )
                    }
                }
            }
        ) { innerPadding ->
            // Tab Content
            ResponsiveScreenContainer(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // Each branch collects only the flows its own screen needs, and collectAsState
                // stays subscribed only while that branch is composed. Switching tabs drops one
                // branch's subscriptions and starts the next one's, which is why allLists is
                // collected again in the LISTS branch.
                when (currentTab) {
                    AppTab.DIALER -> {
                        val allLists by viewModel.allLists.collectAsState()
                        val selectedListId by viewModel.selectedListId.collectAsState()
                        val isServiceRunning by viewModel.isServiceRunning.collectAsState()
                        val isServicePaused by viewModel.isServicePaused.collectAsState()
                        val currentDialingContact by viewModel.currentDialingContact.collectAsState()
                        val countdownRemaining by viewModel.countdownRemaining.collectAsState()
                        val pendingTagContact by viewModel.pendingTagContact.collectAsState()
                        val lastCallDuration by viewModel.lastCallDuration.collectAsState()
                        val nextPendingContact by viewModel.nextPendingContact.collectAsState()
                        val lastHandledContact by viewModel.lastHandledContact.collectAsState()
                        val autoSmsEnabled by viewModel.autoSmsEnabled.collectAsState()
                        val allLogs by viewModel.allLogs.collectAsState()
                        val allTemplates by viewModel.allTemplates.collectAsState()

                        // When CALL_PHONE is not granted, onStartDialer launches the permission
                        // request and then, without waiting for the answer, calls
                        // startOrResumeDialer. isDemoAccount() is a plain call, not a collected
                        // flow, so its value is read again only when this branch recomposes for
                        // some other reason.
                        DialerScreen(
                            activeSession = activeSession,
                            allLists = allLists,
                            selectedListId = selectedListId,
                            onSelectList = { id -> viewModel.setSelectedList(id) },
                            onSwitchCampaign = { c, id -> viewModel.switchCampaign(c, id) },
                            isServiceRunning = isServiceRunning,
                            isServicePaused = isServicePaused,
                            currentDialingContact = currentDialingContact,
                            countdownRemaining = countdownRemaining,
                            pendingTagContact = pendingTagContact,
                            lastCallDuration = lastCallDuration,
                            nextPendingContact = nextPendingContact,
                            lastHandledContact = lastHandledContact,
                            autoSmsEnabled = autoSmsEnabled,
                            // Monetization props
                            isDemoAccount = viewModel.isDemoAccount(),
                            demoCallsCount = demoCallsCount,
                            onUpgrade = { viewModel.openUpgradeDialog() },
                            // Other props
                            allLogs = allLogs,
                            allTemplates = allTemplates,
                            onStartDialer = { ctx, selId ->
                                val hasPerm = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                                if (!hasPerm) permissionLauncher.launch(permissionsToRequest)
                                viewModel.startOrResumeDialer(ctx, selId)
                            },
                            onPauseDialer = { c -> viewModel.pauseDialer(c) },
                            onResumeDialer = { c -> viewModel.resumeDialer(c) },
                            onStopDialer = { c -> viewModel.stopDialer(c) },
                            onSubmitTag = { c, status -> viewModel.submitCallTag(c, status) },
                            onSkip = { c -> viewModel.skipCurrent(c) },
                            onGoToLists = {
                                viewModel.currentTab.value = AppTab.LISTS
                            }
                        )
                    }
                    AppTab.LISTS -> {
                        val allLists by viewModel.allLists.collectAsState()
                        val selectedListId by viewModel.selectedListId.collectAsState()
                        val contacts by viewModel.selectedListContacts.collectAsState()
                        // In this screen, onUpgrade switches to the Dialer tab rather than opening
                        // the upgrade dialog. Retargeting passes its arguments through to
                        // createRetargetingCampaign, along with a completion lambda.
                        ContactListsScreen(
                            allLists = allLists,
                            selectedListId = selectedListId,
                            contacts = contacts,
                            onSelectList = { id -> viewModel.setSelectedList(id) },
                            onImport = { name, list -> viewModel.importContacts(name, list) },
                            onAddContact = { id, name, phone -> viewModel.addManualContact(id, name, phone) },
                            onDeleteList = { id -> viewModel.deleteList(id) },
                            onResetList = { id -> viewModel.resetList(id) },
                            onUpgrade = { viewModel.currentTab.value = AppTab.DIALER },
                            onCreateRetargetCampaign = { tag, name, startNow, ctx ->
                                viewModel.createRetargetingCampaign(tag, name, startNow, ctx) { newListId ->
                                    if (startNow) {
                                        // This runs only when the view model invokes the
                                        // completion lambda, and only if startNow was true; with
                                        // startNow false, the user stays on the Contacts tab.
                                        viewModel.currentTab.value = AppTab.DIALER
                                    }
                                }
                            }
                        )
                    }
                    AppTab.LOGS -> {
                        val logs by viewModel.allLogs.collectAsState()
                        val templates by viewModel.allTemplates.collectAsState()
                        // The Logs screen also gets the templates, so a log's SMS body can be set
                        // from a template through updateLogSms.
                        CallLogsScreen(
                            logs = logs,
                            allTemplates = templates,
                            onClearLogs = { viewModel.clearLogs() },
                            onUpdateLogSms = { log, body -> viewModel.updateLogSms(log, body) }
                        )
                    }
                    AppTab.TEMPLATES -> {
                        val templates by viewModel.allTemplates.collectAsState()
                        val autoEnabled by viewModel.autoSmsEnabled.collectAsState()
                        // Auto-SMS state, template saves and deletes, and the default-template
                        // choice all go to the view model. The Dialer tab reads the same
                        // autoSmsEnabled and allTemplates flows, so a change here shows up there.
                        SmsTemplatesScreen(
                            allTemplates = templates,
                            autoSmsEnabled = autoEnabled,
                            onToggleAutoSms = { enabled -> viewModel.toggleAutoSms(enabled) },
                            onSaveTemplate = { tp -> viewModel.saveTemplate(tp) },
                            onDeleteTemplate = { id -> viewModel.deleteTemplate(id) },
                            onSetDefaultTemplate = { id -> viewModel.setDefaultTemplate(id) }
                        )
                    }
                    AppTab.SETTINGS -> {
                        val delaySeconds by viewModel.delaySeconds.collectAsState()
                        val testResult by viewModel.webhookTestResult.collectAsState()
                        // activeSession is non-null here through the smart cast. After logout, the
                        // screen returns to login only when agentSession emits null or a session
                        // that is not logged in, because that session check is what chooses the
                        // layout.
                        SettingsScreen(
                            agentSession = activeSession,
                            delaySeconds = delaySeconds,
                            webhookTestResult = testResult,
                            // Monetization props
                            isDemoAccount = viewModel.isDemoAccount(),
                            demoCallsCount = demoCallsCount,
                            onUpgrade = { viewModel.openUpgradeDialog() },
                            // Other props
                            onDelayChange = { s -> viewModel.setDelaySeconds(s) },
                            onTestWebhook = { viewModel.testWebhook() },
                            onClearTestResult = { viewModel.clearWebhookTestResult() },
                            onUpdateAgent = { name, phone, webhook -> viewModel.updateAgent(name, phone, webhook) },
                            onLogout = { viewModel.logout() }
                        )
                    }
                }
            }
        }
    }

    // Render PREMIUM DIALOG UPSELL overlayer if condition hits
    if (showUpgradeDialog) {
        // It is composed after the if/else, so it can appear over the login screen as well as the
        // tabs. The limit shown is the literal 20 and is not read from the view model. The
        // dialog's logout first dismisses the dialog and then logs out.
        PremiumUpgradeDialog(
            currentCallsCount = demoCallsCount,
            limit = 20,
            onDismiss = { viewModel.dismissUpgradeDialog() },
            onWhatsApp = { viewModel.openWhatsAppUpgrade(context) },
            onLogout = {
                viewModel.dismissUpgradeDialog()
                viewModel.logout()
            }
        )
    }
}
