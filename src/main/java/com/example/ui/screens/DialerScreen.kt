/*
 * Renders the auto-dialer control screen as a stateless composable. All dialer, list and log state
 * arrives as parameters, and every user action goes back through a callback, most of them with the
 * current Android Context. Each recomposition derives the selected list, today's call count and
 * the default SMS template, and the only local state is whether the list picker is open. From top
 * to bottom the screen shows: the agent and demo usage, the list picker with progress, the start,
 * pause, resume and stop controls, the current, next and last contacts, a tag picker after a call
 * ends, and an SMS and daily-count summary.
 */
package com.example.ui.screens

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.example.data.model.ActiveAgentSession
import com.example.data.model.CallActivityLog
import com.example.data.model.CallTags
import com.example.data.model.Contact
import com.example.data.model.ContactList
import com.example.data.model.SmsTemplate
import com.example.ui.theme.LocalAppDimens
import com.example.ui.theme.callActiveGreen
import com.example.ui.theme.callHangupRed
import com.example.ui.theme.callPauseAmber
import com.example.ui.theme.dialPrimary

/**
 * The opt-in is needed because ExposedDropdownMenuBox and its menuAnchor API are marked
 * experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DialerScreen(
    activeSession: ActiveAgentSession,
    allLists: List<ContactList>,
    selectedListId: Long,
    onSelectList: (Long) -> Unit,
    onSwitchCampaign: (Context, Long) -> Unit,
    isServiceRunning: Boolean,
    isServicePaused: Boolean,
    currentDialingContact: Contact?,
    countdownRemaining: Int,
    pendingTagContact: Contact?,
    lastCallDuration: Long,
    nextPendingContact: Contact?,
    lastHandledContact: Contact?,
    autoSmsEnabled: Boolean,
    isDemoAccount: Boolean,
    demoCallsCount: Int,
    onUpgrade: () -> Unit,
    allLogs: List<CallActivityLog>,
    allTemplates: List<SmsTemplate>,
    onStartDialer: (Context, Long) -> Unit,
    onPauseDialer: (Context) -> Unit,
    onResumeDialer: (Context) -> Unit,
    onStopDialer: (Context) -> Unit,
    onSubmitTag: (Context, String) -> Unit,
    onSkip: (Context) -> Unit,
    onGoToLists: () -> Unit
) {
    val context = LocalContext.current
    val dimens = LocalAppDimens.current
    // This is null when selectedListId matches no entry, which includes every case where allLists
    // is empty. While it is null, the field shows empty text, the progress row is hidden and Start
    // is disabled.
    val selectedList = allLists.firstOrNull { it.id == selectedListId }
    // Counts the logs whose timestamp falls on the device's current local day. DateUtils.isToday
    // expects epoch milliseconds. The whole log list is scanned again on every recomposition.
    val todayCalls = allLogs.count { DateUtils.isToday(it.timestamp) }
    // If several templates are flagged default, the first in list order is used. If none is
    // flagged, the summary shows "None".
    val defaultTemplate = allTemplates.firstOrNull { it.isDefault }
    // This uses plain remember, not rememberSaveable, so the menu closes again if the screen is
    // recreated.
    var pickerExpanded by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(dimens.sectionSpacing)
    ) {
        Text("Agent: ${activeSession.agentName}", fontSize = dimens.titleSize, fontWeight = FontWeight.Bold)

        // The 20 appears only in the text; nothing on this screen compares demoCallsCount against
        // it or blocks dialing.
        if (isDemoAccount) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(dimens.itemSpacing)) {
                Text("Demo calls used: $demoCallsCount / 20", fontSize = dimens.bodySize)
                Surface(onClick = onUpgrade, color = dialPrimary, shape = RoundedCornerShape(50), content = upgradeWhatsAppLabel)
            }
        }

        // With no lists, the picker card is replaced by a button that calls onGoToLists.
        if (allLists.isEmpty()) {
            Button(onClick = onGoToLists, content = importContactsNowButtonContent)
        } else {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(dimens.elementSpacing)) {
                    ExposedDropdownMenuBox(expanded = pickerExpanded, onExpandedChange = { pickerExpanded = it }) {
                        // This read-only field is the dropdown anchor. Its onValueChange does
                        // nothing because the value changes only through a menu selection.
                        OutlinedTextField(
                            value = selectedList?.name ?: "",
                            onValueChange = {},
                            readOnly = true,
                            label = activeCampaignListLabel,
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = pickerExpanded) },
                            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
                        )
                        ExposedDropdownMenu(expanded = pickerExpanded, onDismissRequest = { pickerExpanded = false }) {
                            // Picking a list while the service runs calls onSwitchCampaign with
                            // the Context; otherwise it only calls onSelectList. In both cases the
                            // menu is closed first.
                            allLists.forEach { list ->
                                DropdownMenuItem(
                                    text = { Text(list.name) },
                                    onClick = {
                                        pickerExpanded = false
                                        if (isServiceRunning) onSwitchCampaign(context, list.id) else onSelectList(list.id)
                                    }
                                )
                            }
                        }
                    }
                    if (selectedList != null) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(dimens.itemSpacing)) {
                            Text("Progress: ${selectedList.completedContacts}/${selectedList.totalContacts}", fontSize = dimens.bodySize)
                            // The badge needs dialing to have started and the list to be
                            // unfinished. For example, 12/50 with lastDialedIndex 12 shows it,
                            // while 50/50, or any progress with lastDialedIndex 0, does not.
                            if (selectedList.lastDialedIndex > 0 && selectedList.completedContacts < selectedList.totalContacts) {
                                Surface(color = callActiveGreen.copy(alpha = 0.12f), shape = RoundedCornerShape(50), content = autoResumeActiveBadge)
                            }
                        }
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(dimens.itemSpacing)) {
            // When stopped, only Start is shown. When running, the row shows Resume or Pause
            // depending on isServicePaused, followed by Stop. Start passes selectedListId, and it
            // can only be tapped when that id matches a list.
            if (!isServiceRunning) {
                Button(
                    onClick = { onStartDialer(context, selectedListId) },
                    enabled = selectedList != null,
                    colors = ButtonDefaults.buttonColors(containerColor = callActiveGreen)
                ) { Text("Start") }
            } else {
                if (isServicePaused) {
                    Button(
                        onClick = { onResumeDialer(context) },
                        colors = ButtonDefaults.buttonColors(containerColor = callActiveGreen)
                    ) { Text("Resume") }
                } else {
                    Button(
                        onClick = { onPauseDialer(context) },
                        colors = ButtonDefaults.buttonColors(containerColor = callPauseAmber)
                    ) { Text("Pause") }
                }
                Button(
                    onClick = { onStopDialer(context) },
                    colors = ButtonDefaults.buttonColors(containerColor = callHangupRed)
                ) { Text("Stop") }
            }
            // Skip depends only on a contact being dialed, not on the running or paused branch
            // above, so it is shown beside whichever buttons are present.
            if (currentDialingContact != null) {
                OutlinedButton(onClick = { onSkip(context) }, content = skipButtonContent)
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(dimens.elementSpacing)) {
                Text("Current: ${contactLabel(currentDialingContact)}", fontSize = dimens.bodySize, fontWeight = FontWeight.Bold)
                // At zero or below the line is left out entirely rather than showing "0s".
                if (countdownRemaining > 0) Text("Next call in ${countdownRemaining}s", fontSize = dimens.bodySize)
                Text("Next: ${contactLabel(nextPendingContact)}", fontSize = dimens.bodySize)
                Text("Last: ${contactLabel(lastHandledContact)}", fontSize = dimens.bodySize)
            }
        }

        // The tag card stays as long as the caller passes a non-null pendingTagContact. Tapping a
        // tag only calls onSubmitTag; it does not hide the card itself.
        if (pendingTagContact != null) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(dimens.elementSpacing)) {
                    Surface(color = callActiveGreen.copy(alpha = 0.12f), shape = RoundedCornerShape(50), content = callEndedAwaitingTagBadge)
                    Text(contactLabel(pendingTagContact), fontSize = dimens.bodySize, fontWeight = FontWeight.Bold)
                    // lastCallDuration is printed as given and suffixed with "s"; it is not
                    // converted here.
                    Text("Duration: ${lastCallDuration}s", fontSize = dimens.bodySize)
                    CallTags.DEFAULT_TAGS.forEach { tag ->
                        OutlinedButton(onClick = { onSubmitTag(context, tag) }, modifier = Modifier.fillMaxWidth()) { Text(tag) }
                    }
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(dimens.elementSpacing)) {
                Text("Auto SMS: ${if (autoSmsEnabled) "On" else "Off"}", fontSize = dimens.bodySize)
                Text("SMS template: ${defaultTemplate?.title ?: "None"}", fontSize = dimens.bodySize)
                Text("Today's calls: $todayCalls", fontSize = dimens.bodySize)
            }
        }
    }
}

/**
 * Formats a contact as "name (phoneNumber)", or returns "None" for null. The status card and the
 * tag card both use it.
 */
private fun contactLabel(contact: Contact?): String =
    contact?.let { "${it.name} (${it.phoneNumber})" } ?: "None"
