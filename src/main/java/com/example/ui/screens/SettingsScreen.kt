/*
 * Renders the settings screen. It shows the agent session read-only and lets the user edit the
 * agent's name, phone number and webhook URL, set the delay between calls, test the webhook and
 * log out. Text edits stay in local state until Save passes all three values to onUpdateAgent
 * together. The slider and the other buttons report to their callbacks directly. The caller owns
 * the delay value and the webhook test result, so both change on screen only after the caller
 * passes new values back in.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.example.data.model.ActiveAgentSession
import com.example.ui.theme.LocalAppDimens
import com.example.ui.theme.callHangupRed
import com.example.ui.theme.dialPrimary
import com.example.ui.theme.discordBlurple
import com.example.ui.theme.lightTextPrimary
import com.example.ui.theme.whatsAppBrandGreen
import kotlin.math.roundToInt

@Composable
fun SettingsScreen(
    agentSession: ActiveAgentSession,
    delaySeconds: Int,
    webhookTestResult: String?,
    isDemoAccount: Boolean,
    demoCallsCount: Int,
    onUpgrade: () -> Unit,
    onDelayChange: (Int) -> Unit,
    onTestWebhook: () -> Unit,
    onClearTestResult: () -> Unit,
    onUpdateAgent: (name: String, phoneNumber: String, webhookUrl: String) -> Unit,
    onLogout: () -> Unit
) {
    val dimens = LocalAppDimens.current
    // The fields start again from the session whenever the saved session changes.
    var name by remember(agentSession) { mutableStateOf(agentSession.agentName) }
    // Compose compares remember keys with equals, so a new session equal to the old one keeps the
    // typed text, while an unequal one discards any unsaved edits in all three fields.
    var phone by remember(agentSession) { mutableStateOf(agentSession.agentNumber) }
    var webhook by remember(agentSession) { mutableStateOf(agentSession.webhookUrl) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(dimens.sectionSpacing)
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(dimens.elementSpacing)) {
                Text("Agent Session", fontSize = dimens.titleSize, fontWeight = FontWeight.Bold)
                Text("Username: ${agentSession.username}", fontSize = dimens.bodySize)
                Text("Tier: ${agentSession.tier.name}", fontSize = dimens.bodySize)
                Text("Agent ID: ${agentSession.agentId}", fontSize = dimens.bodySize)
                Text("Device: ${agentSession.deviceModel}", fontSize = dimens.bodySize)
                Text("Device ID: ${agentSession.deviceId}", fontSize = dimens.bodySize)
            }
        }

        // The 20 is display text only. The count comes from the caller, and the button just
        // invokes onUpgrade.
        if (isDemoAccount) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(dimens.elementSpacing)) {
                    Text("Demo calls used: $demoCallsCount / 20", fontSize = dimens.bodySize)
                    Button(
                        onClick = onUpgrade,
                        colors = ButtonDefaults.buttonColors(containerColor = whatsAppBrandGreen, contentColor = lightTextPrimary)
                    ) {
                        Text("Upgrade to Premium")
                    }
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(dimens.elementSpacing)) {
                Text("Agent Details", fontSize = dimens.subtitleSize, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Agent Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    label = { Text("Agent Phone Number") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth()
                )
                // KeyboardType.Uri changes only the soft keyboard layout; it does not check that
                // the text is a URL.
                OutlinedTextField(
                    value = webhook,
                    onValueChange = { webhook = it },
                    label = { Text("Discord Webhook URL") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth()
                )
                // No trimming or validation happens here. Whatever the fields hold, including
                // blank text, is passed to onUpdateAgent as typed.
                Button(
                    onClick = { onUpdateAgent(name, phone, webhook) },
                    colors = ButtonDefaults.buttonColors(containerColor = dialPrimary)
                ) {
                    Text("Save")
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(dimens.cardPadding)) {
                // The label shows the caller's delaySeconds, not a local copy, so it updates only
                // after onDelayChange is reflected back.
                Text("Delay between calls: ${delaySeconds}s", fontSize = dimens.bodySize)
                // A range of 3 to 30 with 26 steps gives 28 positions, one per whole second (3, 4,
                // ..., 30), so roundToInt always yields an integer from 3 to 30. onValueChange
                // fires throughout a drag, not just on release, so onDelayChange may run many
                // times per gesture.
                Slider(
                    value = delaySeconds.toFloat(),
                    onValueChange = { onDelayChange(it.roundToInt()) },
                    valueRange = 3f..30f,
                    steps = 26
                )
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(dimens.elementSpacing)) {
                Button(
                    onClick = onTestWebhook,
                    colors = ButtonDefaults.buttonColors(containerColor = discordBlurple)
                ) {
                    Text("Test Discord Webhook")
                }
                // The row is shown whenever the caller's result is non-null. Dismiss asks the
                // caller to clear it through onClearTestResult instead of hiding it locally.
                if (webhookTestResult != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets a long result wrap while keeping Dismiss at the end of
                        // the row.
                        Text(webhookTestResult, fontSize = dimens.bodySize, modifier = Modifier.weight(1f))
                        TextButton(onClick = onClearTestResult) { Text("Dismiss") }
                    }
                }
            }
        }

        // There is no confirmation step here; tapping Logout calls onLogout straight away.
        Button(
            onClick = onLogout,
            colors = ButtonDefaults.buttonColors(containerColor = callHangupRed),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Logout")
        }
    }
}
